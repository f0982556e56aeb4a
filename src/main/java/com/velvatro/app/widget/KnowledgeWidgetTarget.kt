package com.velvatro.app.widget

/** A knowledge widget tap: the card to open (null for the list), or the review screen. */
data class KnowledgeWidgetTarget(val cardId: String?, val review: Boolean)
