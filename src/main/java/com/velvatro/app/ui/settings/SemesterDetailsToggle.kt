/*
 * Flips the details flag, which SemesterDetailsButtonLabel reads to choose its expand or collapse
 * text.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal class SemesterDetailsToggle(private val details: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        details.value = !details.value
    }
}
