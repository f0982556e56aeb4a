/*
 * Holds one composable lambda in a mutable field; calling it from a composition renders a single
 * fixed text label.
 */
package com.velvatro.app.ui.importer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SchoolPickerLabels {
    // Placeholder text of the school search field
    @Suppress("ktlint:standard:function-naming")
    @JvmField
    var searchPlaceholder: @Composable () -> Unit = {
        Text("\u641c\u7d22\u5b66\u6821\u540d\u79f0\uff0f\u5168\u62fc\uff0f\u62fc\u97f3\u9996\u5b57\u6bcd")
    }
}
