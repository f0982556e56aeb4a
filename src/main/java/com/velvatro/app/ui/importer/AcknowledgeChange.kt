/*
 * Checkbox callback that copies the new checked value into the acknowledged state.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class AcknowledgeChange(
    private val acknowledged: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { setAcknowledged(acknowledged, value) }
}
