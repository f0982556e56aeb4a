/*
 * Fills a login button's row with either a small spinner, a spacer and an in-progress label, or
 * the plain label, chosen by the shared loading flag.
 */
package com.velvatro.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LegacySubmitButtonContent(loading: MutableState<Boolean>) {
    // Reading loading.value here subscribes this content to recomposition, so the swap follows the
    // flag.
    if (loading.value) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text("正在登录")
    } else {
        Text("登录", style = MaterialTheme.typography.titleMedium)
    }
}
