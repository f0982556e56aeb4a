/*
 * Paper study: the bundled page paper/index.html in the app's web shell. The page reads the
 * account's identity and the paper list from /api/papergame/, opens a paper with its reading tasks
 * and keeps the ticked tasks in /api/papergame/state; back or the page's close returns.
 */
package com.velvatro.app.ui.paper

import androidx.compose.runtime.Composable
import com.velvatro.app.ui.components.EmbeddedWeb

@Composable
fun PaperStudyScreen(onBack: () -> Unit) {
    EmbeddedWeb("paper/index.html", onClose = onBack)
}
