/*
 * Composable lambda object that shows the text returned by label for one UiQuality choice.
 */
package com.velvatro.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velvatro.app.ui.theme.UiQuality

class QualityLabel(
    private val choice: UiQuality,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit = Text(label(choice))
}
