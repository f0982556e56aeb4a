/*
 * Moves the preview forward one page by incrementing the shared page index.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class NextPage(
    private val previewPage: MutableState<Int>,
) : () -> Unit {
    override fun invoke() { setPreviewPage(previewPage, readPreviewPage(previewPage) + 1) }
}
