/*
 * Sampled points of one plotted expression, or the message that explains why it has none.
 */
package com.velvatro.app.ui.math

internal data class PlotData(
    val expression: String,
    val values: List<Pair<Double, Double>>,
    val error: String? = null
)
