/*
 * Parses one function of x once (numbers, x, pi, e, + - * / ^, parentheses, implicit
 * multiplication such as 2x, and sin / cos / tan / log / exp / sqrt / abs) into a tree that eval
 * runs for each sample. ^ binds tighter than a leading minus and groups to the right, so -x^2 is
 * -(x^2) and 2^3^2 is 2^9. log is the natural logarithm. A malformed expression throws from the
 * constructor with a message that names the problem.
 */
package com.velvatro.app.ui.math

import kotlin.math.pow

internal class ExpressionParser(private val source: String) {
    private var pos = 0
    private val root: (Double) -> Double

    init {
        if (source.isBlank()) throw IllegalArgumentException("表达式为空")
        root = expression()
        skipSpaces()
        if (pos < source.length) throw IllegalArgumentException("无法识别“${source.substring(pos)}”")
    }

    fun eval(x: Double): Double = root(x)

    private fun expression(): (Double) -> Double {
        var left = term()
        while (true) {
            val l = left
            left = when {
                take('+') -> term().let { r -> { x: Double -> l(x) + r(x) } }
                take('-') -> term().let { r -> { x: Double -> l(x) - r(x) } }
                else -> return left
            }
        }
    }

    private fun term(): (Double) -> Double {
        var left = unary()
        while (true) {
            val l = left
            left = when {
                take('*') -> unary().let { r -> { x: Double -> l(x) * r(x) } }
                take('/') -> unary().let { r -> { x: Double -> l(x) / r(x) } }
                // Implicit multiplication: a factor directly followed by a number, name or "(".
                startsFactor() -> unary().let { r -> { x: Double -> l(x) * r(x) } }
                else -> return left
            }
        }
    }

    private fun unary(): (Double) -> Double = when {
        take('-') -> unary().let { v -> { x: Double -> -v(x) } }
        take('+') -> unary()
        else -> power()
    }

    private fun power(): (Double) -> Double {
        val base = primary()
        if (!take('^')) return base
        val exponent = unary()
        return { x -> base(x).pow(exponent(x)) }
    }

    private fun primary(): (Double) -> Double {
        skipSpaces()
        if (take('(')) {
            val inner = expression()
            if (!take(')')) throw IllegalArgumentException("缺少右括号")
            return inner
        }
        if (pos >= source.length) throw IllegalArgumentException("表达式不完整")
        val c = source[pos]
        if (c.isDigit() || c == '.') {
            val start = pos
            while (pos < source.length && (source[pos].isDigit() || source[pos] == '.')) pos++
            val value = source.substring(start, pos).toDoubleOrNull() ?: throw IllegalArgumentException("数字格式错误")
            return { value }
        }
        if (c.isLetter()) {
            val start = pos
            while (pos < source.length && source[pos].isLetter()) pos++
            val name = source.substring(start, pos).lowercase()
            when (name) {
                "x" -> return { x -> x }
                "pi" -> return { Math.PI }
                "e" -> return { Math.E }
            }
            val function: (Double) -> Double = when (name) {
                "sin" -> Math::sin
                "cos" -> Math::cos
                "tan" -> Math::tan
                "log" -> Math::log
                "exp" -> Math::exp
                "sqrt" -> Math::sqrt
                "abs" -> Math::abs
                else -> throw IllegalArgumentException("未知名称“$name”")
            }
            if (!take('(')) throw IllegalArgumentException("$name 后缺少括号")
            val argument = expression()
            if (!take(')')) throw IllegalArgumentException("缺少右括号")
            return { x -> function(argument(x)) }
        }
        throw IllegalArgumentException("无法识别“$c”")
    }

    private fun startsFactor(): Boolean {
        skipSpaces()
        return pos < source.length && source[pos].let { it.isLetterOrDigit() || it == '.' || it == '(' }
    }

    private fun take(c: Char): Boolean {
        skipSpaces()
        if (pos < source.length && source[pos] == c) {
            pos++
            return true
        }
        return false
    }

    private fun skipSpaces() {
        while (pos < source.length && source[pos].isWhitespace()) pos++
    }
}
