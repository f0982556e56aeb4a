/*
 * Callable that writes each location string it receives into the given Compose state, replacing
 * the prior value.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState

private class AdminLocationHandler(private val locationState: MutableState<String>) : (String) -> Unit {
    override fun invoke(location: String) {
        locationState.value = location
    }
}
