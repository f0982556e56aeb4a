/*
 * Builds a callback that sets showSemester to false, then calls saved.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun HideSemesterAndSave(saved: () -> Unit, showSemester: MutableState<Boolean>): () -> Unit = { showSemester.value = false; saved() }
