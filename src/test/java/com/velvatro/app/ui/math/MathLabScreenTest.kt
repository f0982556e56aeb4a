/*
 * Checks the math lab screen and its helpers. It covers touch panning and pinch zoom on the plot
 * after the x range is edited, LaTeX turned into MathML in the web preview, a far-off reversed
 * range, the expression parser's precedence and errors, and saving the work as a local note. The
 * gesture test locates the plot from the cursor readout's position and reads x back from the
 * readout after each tap.
 */
package com.velvatro.app.ui.math

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.findWeb
import com.velvatro.app.hostRules
import com.velvatro.app.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MathLabScreenTest {
    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = hostRules(compose)

    @Config(qualifiers = "w400dp-h1400dp")
    @Test fun anEditedRangeStillPansAndZoomsAndArgumentsAreEscapedOnce() {
        compose.setContent { MathLabScreen(AppViewModel(app)) {} }
        fun type(label: String, text: String) = compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
        type("最小 x", "-3"); type("最大 x", "3")
        val readout = compose.onNodeWithText("x: ", substring = true)
        // The plot is the 350 dp canvas 7 dp above the cursor readout, 46 px in from its left and 12 px from its right
        // edge; x is what the readout shows for a touch there.
        val centre = with(compose.density) { Offset(compose.onRoot().fetchSemanticsNode().size.width / 2f + 17f, readout.fetchSemanticsNode().boundsInRoot.top - 182.dp.toPx()) }
        // A tap moves the cursor, and x is parsed from readout text such as "x: -1.25".
        fun xAt(point: Offset): Double {
            compose.onRoot().performTouchInput { down(point); up() }
            return Regex("x: (-?[0-9.]+)").find(readout.fetchSemanticsNode().config[SemanticsProperties.Text].first().text)!!.groupValues[1].toDouble()
        }
        val right = centre + Offset(100f, 0f)
        val before = xAt(right)
        // With the range -3 to 3, the plot's centre reads 0.
        assertEquals(0.0, xAt(centre), 1e-3)
        // Two fingers move apart from 40 px to 160 px on each side of the centre, which zooms in,
        // so the same 100 px offset maps to a smaller x.
        compose.onRoot().performTouchInput { pinch(centre - Offset(40f, 0f), centre - Offset(160f, 0f), centre + Offset(40f, 0f), centre + Offset(160f, 0f)) }
        assertTrue(xAt(right) < before * .8)
        // Dragging 200 px to the right pans the view, so the centre now shows a negative x.
        compose.onRoot().performTouchInput { swipe(centre, centre + Offset(200f, 0f)) }
        assertTrue(xAt(centre) < -.1)

        // The MathML field is cleared so the LaTeX drives the preview. Its "<" must appear as &lt;
        // in the loaded HTML, not as &amp;lt;.
        type("MathML", ""); type("LaTeX 公式", "\\frac{m<n}{k}")
        compose.waitForIdle()
        val html = shadowOf(findWeb(compose.activity.window.decorView)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("<mfrac><mrow><mrow>m&lt;n</mrow></mrow><mrow><mrow>k</mrow></mrow></mfrac>"))
    }

    // A reversed range far from zero is narrowed to 0.01 around 5.5e15, where a grid step of 0.001 is below the
    // precision of x: the grid is still drawn and the screen answers.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aRangeFarFromZeroIsStillDrawn() {
        compose.setContent { MathLabScreen(AppViewModel(app)) {} }
        compose.onNodeWithText("最小 x").performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("1e16")) }
        compose.onNodeWithText("最大 x").performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("1e15")) }
        val view = compose.activity.window.decorView
        // Drawing the whole window into a bitmap with native graphics runs the plot's drawing code
        // for this range; reaching the next line means it returned.
        compose.runOnIdle { view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))) }
        compose.onNodeWithText("请设置有效的 x 范围", substring = true).assertExists()
    }

    @Test fun expressionsFollowCalculatorRules() {
        // 2·3² − sin(π/2) = 18 − 1 = 17.
        assertEquals(17.0, ExpressionParser("2x^2 - sin(pi/2)").eval(3.0), 1e-9)
        // Power binds before unary minus: −(2²) = −4.
        assertEquals(-4.0, ExpressionParser("-x^2").eval(2.0), 1e-9)
        // Powers group from the right: 2^(3^2) = 2^9 = 512.
        assertEquals(512.0, ExpressionParser("2^3^2").eval(0.0), 1e-9)
        // At x = −2: 2 + log(e)·2/1 − 1 = 3, so log here is the natural log.
        assertEquals(3.0, ExpressionParser("abs(x) + log(e) * sqrt(4) / exp(0) - 1").eval(-2.0), 1e-9)
        // The constructor throws on an unclosed parenthesis, with this message.
        assertEquals("缺少右括号", assertThrows(IllegalArgumentException::class.java) { ExpressionParser("cos(x") }.message)
    }

    @Test fun theFormulaIsSavedAsALocalNote() {
        // saveMathLab returns its message at once and the note is written afterwards, hence the
        // wait below.
        assertEquals("公式源码已保存到本地笔记", AppViewModel(app).saveMathLab(listOf("x^2", "sin(x)"), -5.0, 5.0, "x^{2}", "<math><mi>x</mi></math>"))
        waitUntil { runBlocking { app.repository.getNotesForCourse(0L) }.isNotEmpty() }
        // The note is stored under course id 0. Its body lists the functions, the initial range,
        // the LaTeX and the MathML in that order.
        val note = runBlocking { app.repository.getNotesForCourse(0L) }.single()
        assertEquals("数学公式", note.title)
        assertEquals("函数：\nx^2\nsin(x)\n初始范围：[-5.0, 5.0]\n\nLaTeX：\nx^{2}\n\nMathML：\n<math><mi>x</mi></math>", note.content)
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The main looper is advanced 50 ms at a time so that posted work runs, for at most ten
        // seconds of wall time; check throws if the condition still fails.
        while (!condition() && System.currentTimeMillis() < end) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        check(condition())
    }

    @Test fun latexBecomesEscapedMathMl() {
        assertEquals("<mrow><mfrac><mrow><mrow>a</mrow></mrow><mrow><mrow>b</mrow></mrow></mfrac></mrow>", latexToMathMl("\\frac{a}{b}"))
        // \sqrt[3]{x} gives an mroot with the radicand first and the index second.
        assertEquals("<mrow><mroot><mrow><mrow>x</mrow></mrow><mrow><mrow>3</mrow></mrow></mroot></mrow>", latexToMathMl("\\sqrt[3]{x}"))
        // Markup in the input is escaped, and \pi becomes π.
        assertEquals("<mrow>&lt;b&gt;π</mrow>", latexToMathMl("<b>\\pi"))
    }
}
