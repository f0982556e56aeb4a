/*
 * Moves the preview back one page by decrementing the shared page index.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class PreviousPage(
    private val previewPage: MutableState<Int>,
) : () -> Unit {
    override fun invoke() { setPreviewPage(previewPage, readPreviewPage(previewPage) - 1) }
}
