/*
 * Gives msqrt when the degree group is absent or blank. Otherwise it gives mroot with the body
 * before the mn degree, the child order that MathML uses.
 */
package com.velvatro.app.ui.math

private val LatexRootToMathMl = { match: MatchResult ->
    val degree = match.groupValues.getOrNull(1).orEmpty()
    val body = latexToMathMlGroup("mrow", match.groupValues[2])
    if (degree.isBlank()) {
        "<msqrt>$body</msqrt>"
    } else {
        "<mroot>$body${latexToMathMlGroup("mn", degree)}</mroot>"
    }
}
