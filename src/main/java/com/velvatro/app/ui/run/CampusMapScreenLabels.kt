/*
 * Holds shared RowScope composable lambdas, each emitting one fixed Text label, so the same row
 * content is reused rather than rebuilt.
 */
package com.velvatro.app.ui.run

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CampusMapScreenLabels {
    /**
     * Content slot whose receiver is RowScope, so it fits any Row-based container such as a
     * button.
     */
    internal val back: @Composable RowScope.() -> Unit = {
        Text("返回更多")
    }

    internal val viewCampusOnMap: @Composable RowScope.() -> Unit = {
        Text("在地图中查看校园")
    }
}
