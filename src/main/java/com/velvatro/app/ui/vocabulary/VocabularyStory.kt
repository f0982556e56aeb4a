/*
 * Immutable story record pairing a title and two texts with a list of focus words.
 */
package com.velvatro.app.ui.vocabulary

internal data class VocabularyStory(
    val title: String,
    val english: String,
    val chinese: String,
    val focusWords: List<String>
)
