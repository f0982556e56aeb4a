/*
 * Creates a new observable Compose Boolean state that starts as false.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@Suppress("FunctionName")
private fun SemesterVisibleStateFactory(): MutableState<Boolean> = mutableStateOf(false)
