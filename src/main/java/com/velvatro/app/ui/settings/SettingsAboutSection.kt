/*
 * Builds a click handler that switches the shared section state to "about".
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal fun openAboutSection(section: MutableState<String?>): () -> Unit = { section.value = "about" }
