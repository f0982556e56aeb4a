/*
 * Opens the knowledge web page focused on one card, taking the card id from the back-stack entry's
 * arguments and passing it to the page as a query parameter.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.components.EmbeddedWeb

internal class KnowledgeDetailEntry(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only well-formed card ids are passed on to the page's query string
        val cardId = entry.arguments
            ?.getString("cardId")
            ?.takeIf { it.matches(Regex("[a-zA-Z0-9_-]{1,100}")) }
        // For example, cardId "ch3_intro" yields "knowledge/index.html?card=ch3_intro", while a
        // missing, empty or over-100-character id, or one with a space, yields the plain page.
        EmbeddedWeb(
            "knowledge/index.html" + if (cardId == null) "" else "?card=$cardId",
            onClose = { nav.popBackStack() },
        )
    }
}
