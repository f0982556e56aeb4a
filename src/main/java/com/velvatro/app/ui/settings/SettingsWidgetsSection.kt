/*
 * Builds a click handler that switches the shared section state to "widgets".
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableState

internal fun openWidgetsSection(section: MutableState<String?>): () -> Unit = { section.value = "widgets" }
