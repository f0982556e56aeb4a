/*
 * Wraps escaped group 1 as an mi base and escaped group 2 as an mn exponent.
 */
package com.velvatro.app.ui.math

private val LatexSupToMathMl = { match: MatchResult ->
    "<msup><mi>${escapeHtml(match.groupValues[1])}</mi><mn>${escapeHtml(match.groupValues[2])}</mn></msup>"
}
