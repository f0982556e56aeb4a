/*
 * Shows only a group's display name, the first part of the pair, and ignores its range.
 */
package com.velvatro.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun GroupLabel(group: Pair<String, IntRange>) {
    Text(group.first)
}
