/*
 * Predicate matching chat lines whose id equals the pending line's id.
 */
package com.velvatro.app.ui.chat

private class MatchesPendingLine(private val pendingLine: ChatLine) : (ChatLine) -> Boolean {
    override fun invoke(it: ChatLine): Boolean = it.id == pendingLine.id
}
