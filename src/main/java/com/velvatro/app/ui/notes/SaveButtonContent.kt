/*
 * Draws the inside of a save button. It shows a save icon and an 8 dp gap, then either a 28 dp
 * motion indicator while saving or the text label.
 */
package com.velvatro.app.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvatro.app.ui.components.MotionStatus

@Composable
internal fun RowScope.SaveButtonContent(saving: Boolean) {
    // The null contentDescription marks the icon as decorative for accessibility services.
    Icon(Icons.Outlined.Save, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    // Only the part after the spacer switches, so the icon stays in place when saving starts or
    // stops.
    if (saving) {
        MotionStatus(Modifier.size(28.dp))
    } else {
        Text("保存笔记")
    }
}
