/*
 * Holds one immutable flash-card word with an audio path and a known flag; data-class equality
 * compares every field.
 */
package com.velvatro.app.ui.vocabulary

internal data class FlashWord(
    val word: String,
    val phonetic: String,
    val partOfSpeech: String,
    val meaning: String,
    val parts: String,
    val root: String,
    val memory: String,
    val example: String,
    val exampleZh: String,
    val audioPath: String,
    val known: Boolean
)
