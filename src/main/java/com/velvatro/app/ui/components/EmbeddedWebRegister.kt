/*
 * Calls the current register callback if one is set, with no alive check.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.State

private fun register(onRegister: State<(() -> Unit)?>) = onRegister.value?.invoke() ?: Unit
