package com.velvatro.app.ui.math

import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MathLabScreenTest {
    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    @Test fun expressionsFollowCalculatorRules() {
        assertEquals(17.0, ExpressionParser("2x^2 - sin(pi/2)").eval(3.0), 1e-9)
        assertEquals(-4.0, ExpressionParser("-x^2").eval(2.0), 1e-9)
        assertEquals(512.0, ExpressionParser("2^3^2").eval(0.0), 1e-9)
        assertEquals(3.0, ExpressionParser("abs(x) + log(e) * sqrt(4) / exp(0) - 1").eval(-2.0), 1e-9)
        assertEquals("缺少右括号", assertThrows(IllegalArgumentException::class.java) { ExpressionParser("cos(x") }.message)
    }

    @Test fun theFormulaIsSavedAsALocalNote() {
        assertEquals("公式源码已保存到本地笔记", AppViewModel(app).saveMathLab(listOf("x^2", "sin(x)"), -5.0, 5.0, "x^{2}", "<math><mi>x</mi></math>"))
        waitUntil { runBlocking { app.repository.getNotesForCourse(0L) }.isNotEmpty() }
        val note = runBlocking { app.repository.getNotesForCourse(0L) }.single()
        assertEquals("数学公式", note.title)
        assertEquals("函数：\nx^2\nsin(x)\n初始范围：[-5.0, 5.0]\n\nLaTeX：\nx^{2}\n\nMathML：\n<math><mi>x</mi></math>", note.content)
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        check(condition())
    }

    @Test fun latexBecomesEscapedMathMl() {
        assertEquals("<mrow><mfrac><mrow><mrow>a</mrow></mrow><mrow><mrow>b</mrow></mrow></mfrac></mrow>", latexToMathMl("\\frac{a}{b}"))
        assertEquals("<mrow><mroot><mrow><mrow>x</mrow></mrow><mrow><mrow>3</mrow></mrow></mroot></mrow>", latexToMathMl("\\sqrt[3]{x}"))
        assertEquals("<mrow>&lt;b&gt;π</mrow>", latexToMathMl("<b>\\pi"))
    }
}
