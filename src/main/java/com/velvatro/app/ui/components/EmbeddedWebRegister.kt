/*
 * Calls the current register callback if one is set, with no alive check.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.State

internal fun bridgeRegister(onRegister: State<(() -> Unit)?>) = onRegister.value?.invoke() ?: Unit
