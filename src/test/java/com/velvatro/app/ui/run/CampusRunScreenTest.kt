package com.velvatro.app.ui.run

import com.velvatro.app.hostRules
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class CampusRunScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = hostRules(compose)

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun finishingARunSavesItsRecord() {
        compose.setContent { CampusRunScreen() }
        compose.onNodeWithText("完成一次模拟后，记录会显示在这里。").assertExists()
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("开始").performClick()
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithText("00:03").assertExists()
        // The map (190 dp above the note, 12 dp apart, 32 dp in from each side) draws the route in dark
        // strokes: after three ticks from the start at x 0.12 they stay in its left third.
        val (top, side) = with(compose.density) { compose.onNodeWithText("本地模拟模式", substring = true).fetchSemanticsNode().boundsInWindow.top - 202.dp.toPx() to 32.dp.toPx() }
        val view = compose.activity.window.decorView
        val pixels = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { compose.runOnIdle { view.draw(Canvas(it)) } }
        val width = pixels.width - 2 * side
        fun strokes(from: Float, to: Float) = (top.toInt() until (top + 190 * compose.density.density).toInt()).sumOf { y ->
            ((side + from * width).toInt() until (side + to * width).toInt()).count { x -> android.graphics.Color.red(pixels.getPixel(x, y)) < 150 }
        }
        assertEquals(0, strokes(.4f, 1f))
        assertEquals(true, strokes(.1f, .3f) > 0)
        compose.onNodeWithText("结束保存").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        // The counters start again and the run is listed with the 0.01 km floor and its 3 seconds.
        compose.onNodeWithText("00:00").assertExists()
        compose.onNodeWithText("0.01 km · 0′3″").assertExists()
    }
}
