/*
 * Immutable word record like FlashWord, but with a family list and no audio path; changes go
 * through copy().
 */
package com.velvatro.app.ui.vocabulary

internal data class VocabularyWord(
    val word: String,
    val phonetic: String,
    val partOfSpeech: String,
    val meaning: String,
    val parts: String,
    val root: String,
    val memory: String,
    val family: List<String>,
    val example: String,
    val exampleZh: String,
    val known: Boolean
)
