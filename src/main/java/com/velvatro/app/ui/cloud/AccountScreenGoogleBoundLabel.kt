/*
 * Chooses the Google binding button text from a flag fixed when the label is built.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AccountScreenGoogleBoundLabel(
    private val googleBound: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(rowScope: RowScope) {
        Text(if (googleBound) "Google 已绑定" else "绑定 Google")
    }
}
