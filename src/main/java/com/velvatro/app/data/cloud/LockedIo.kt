package com.velvatro.app.data.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Runs a block on the IO dispatcher under the one process-wide sync mutex,
// so two sync operations never overlap.
 suspend fun <T> ioLocked(block: suspend () -> T): T =
    withContext(Dispatchers.IO) { CloudSync.lock.withLock { block() } }
