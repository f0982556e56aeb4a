/*
 * Composable row content for the photo button that shows one of two labels.
 */
package com.velvatro.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.velvatro.app.ui.theme.BackgroundSpec

class PhotoButtonLabel(
    private val bg: State<BackgroundSpec>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope): Unit {
        // The label depends on whether backgroundValue(bg).mode equals photo, so it follows later
        // changes to bg.
        Text(if (backgroundValue(bg).mode == "photo") "更换背景照片" else "选择背景照片")
    }
}
