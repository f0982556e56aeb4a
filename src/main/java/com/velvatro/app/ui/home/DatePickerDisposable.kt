/*
 * Closes a DatePickerDialog when its DisposableEffect leaves composition.
 */
package com.velvatro.app.ui.home

import android.app.DatePickerDialog
import androidx.compose.runtime.DisposableEffectResult

class DatePickerDisposable(private val dialog: DatePickerDialog) : DisposableEffectResult {
    override fun dispose() {
        // Cleared first, so dismissing here runs no dismiss listener.
        dialog.setOnDismissListener(null)
        dialog.dismiss()
    }
}
