/*
 * Back arrow button that calls onBack when tapped.
 */
package com.velvatro.app.ui.community

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class ClassCircleBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The arrow is auto-mirrored, so it points the other way in right-to-left layouts, and the
        // content description gives screen readers a spoken label.
        IconButton(
            onClick = onBack,
            content = {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "返回",
                )
            },
        )
    }

}
