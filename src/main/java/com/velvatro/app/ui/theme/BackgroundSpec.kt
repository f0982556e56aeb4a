/*
 * Holds background settings: mode, preset id, optional image URI and dim amount.
 */
package com.velvatro.app.ui.theme

data class BackgroundSpec(
    val mode: String = "preset",
    val presetId: String = "paper",
    val imageUri: String? = null,
    val dim: Float = 0.55f,
)
