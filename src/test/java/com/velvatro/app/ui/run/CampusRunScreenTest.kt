package com.velvatro.app.ui.run

import com.velvatro.app.hostRules
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class CampusRunScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = hostRules(compose)

    @Test fun finishingARunSavesItsRecord() {
        compose.setContent { CampusRunScreen() }
        compose.onNodeWithText("完成一次模拟后，记录会显示在这里。").assertExists()
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("开始").performClick()
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithText("00:03").assertExists()
        compose.onNodeWithText("结束保存").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        // The counters start again and the run is listed with the 0.01 km floor and its 3 seconds.
        compose.onNodeWithText("00:00").assertExists()
        compose.onNodeWithText("0.01 km · 0′3″").assertExists()
    }
}
