package com.velvatro.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf

/**
 * waitUntil that runs the main thread's queue before each check: results of background work
 * (view-model saves, callbacks, page replies) land there, and waitUntil alone does not run it.
 */
fun ComposeTestRule.waitOnMain(timeoutMillis: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }
