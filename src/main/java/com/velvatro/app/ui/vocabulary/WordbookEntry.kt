/*
 * Immutable wordbook record, a slimmer word shape without parts, root or family fields.
 */
package com.velvatro.app.ui.vocabulary

internal data class WordbookEntry(
    val word: String,
    val phonetic: String,
    val partOfSpeech: String,
    val meaning: String,
    val example: String,
    val exampleZh: String,
    val memory: String,
    val known: Boolean
)
