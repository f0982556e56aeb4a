/*
 * Draws an icon button that flips a shared password-visibility flag; the icon shows the action a
 * tap would take.
 */
package com.velvatro.app.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LegacyVisibilityToggleButton(visible: MutableState<Boolean>) {
    // The lambda is created once but reads the state at click time, so each tap flips the current
    // value.
    IconButton(
        onClick = remember { { visible.value = !visible.value } }
    ) {
        Icon(
            imageVector = if (visible.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (visible.value) "隐藏密码" else "显示密码"
        )
    }
}
