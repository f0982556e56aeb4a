/*
 * Opens a URI in an outside app while the screen is alive; runCatching swallows launch failures
 * such as no matching activity.
 */
package com.velvatro.app.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

internal fun bridgeOpenExternal(alive: MutableState<Boolean>, context: Context, uri: Uri) { if (alive.value) runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) } }
