/*
 * Builds an mfrac from the match's two groups, each passed through latexToMathMlGroup as mrow.
 */
package com.velvatro.app.ui.math

private val LatexFracToMathMl = { match: MatchResult ->
    "<mfrac>" + latexToMathMlGroup("mrow", match.groupValues[1]) +
        latexToMathMlGroup("mrow", match.groupValues[2]) + "</mfrac>"
}
