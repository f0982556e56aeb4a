package com.velvatro.app.ui.run

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class CampusRunScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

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
