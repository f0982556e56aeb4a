/*
 * Holds shared RowScope composable lambdas for row content: a plain back label, and a reset label
 * with a leading refresh icon.
 */
package com.velvatro.app.ui.run

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object CampusRunScreenLabels {
    internal val back: @Composable RowScope.() -> Unit = {
        Text("返回更多")
    }

    /**
     * Lays out icon, gap and text in the caller's row; the null content description marks the icon
     * as decorative, since the following text already names the action, and the 6 dp spacer keeps
     * the two apart.
     */
    internal val reset: @Composable RowScope.() -> Unit = {
        Icon( Icons.Outlined.Refresh, null )
        Spacer( Modifier.width(6.dp) )
        Text("重置")
    }
}
