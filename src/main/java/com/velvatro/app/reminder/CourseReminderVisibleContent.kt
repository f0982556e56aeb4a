/*
 * Draws the course reminder settings inside an animated visibility block, using only Compose state
 * the caller passes in. The minute button hands minutes, draft and picking to the picker-opening
 * helper. The notification and exact-alarm rows switch on allowed and exact. Each settings button
 * passes context and error to its helper. The test button passes context and testing to the send
 * helper.
 */
package com.velvatro.app.reminder

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Implements the composable function type on AnimatedVisibilityScope; an instance is called from a
 * visibility content lambda, since handed over itself it lacks the composer-taking invoke.
 */
internal class CourseReminderVisibleContent(
    private val minutes: MutableState<Int>,
    private val draft: MutableState<Int>,
    private val picking: MutableState<Boolean>,
    private val next: State<String>,
    private val allowed: MutableState<Boolean>,
    private val context: Context,
    private val error: MutableState<String?>,
    private val headsUp: MutableState<Boolean>,
    private val exact: MutableState<Boolean>,
    private val testing: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Opening the picker goes through pickerOpen with all three picker states, so the
            // draft can start from the current minutes; the label reads minutes, not draft.
            OutlinedButton(
                onClick = { pickerOpen(minutes, draft, picking) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                minuteLabel(minutes)
            }

            // Shows next as it stands: recomposition follows whatever the caller computes into
            // that state.
            Text(
                text = next.value,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // When allowed is false, a notice and a settings button are shown; otherwise the
            // button calls openChannelSettings and takes its label from headsUp.
            if (!allowed.value) {
                Text(
                    text = "系统通知尚未开启，后台提醒暂时无法显示。",
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(
                    onClick = { openNotificationSettings(context, error) },
                ) { notificationSettingsLabel() }
            } else {
                TextButton(
                    onClick = { openChannelSettings(context, error) },
                ) { headsUpLabel(headsUp) }
            }

            // With exact false, a hint and a button to the exact alarm settings appear; failures
            // from that helper can surface through error.
            if (!exact.value) {
                Text(
                    text = "允许“闹钟和提醒”后可按时提醒；未允许时可能延迟。",
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(
                    onClick = { openExactAlarmSettings(context, error) },
                ) { exactAlarmLabel() }
            }

            Text(
                text = "应用打开时弹出课程卡片；后台通过系统通知提醒。息屏或锁屏时按手机的通知设置显示。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Disabled while testing is true, so taps cannot start another test until testing is
            // cleared.
            OutlinedButton(
                onClick = { sendTestReminder(context, testing) },
                enabled = !testing.value,
            ) { testLabel(testing) }

            // Repeats the exact check so the delay warning sits directly under the test button.
            if (!exact.value) {
                Text(
                    text = "测试提醒也可能被系统延后。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
