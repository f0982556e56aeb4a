/*
 * The course reminder settings page and the in-app reminder card. CourseReminderSettings owns the
 * page state, refreshes it from CourseReminders through courseReminderRefreshLoop, and hands it to
 * the switch, CourseReminderVisibleContent and the lead-time picker. CourseReminderPopup shows
 * CourseReminders.popup until it is dismissed, opened or expires. The small functions below join
 * the page's calls to the action classes beside this file.
 */
package com.velvatro.app.reminder

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Each wrapper builds its action object and invokes it at once, so calling the wrapper runs that
 * action's body immediately.
 */
internal fun pickerOpen(minutes: MutableState<Int>, draft: MutableState<Int>, picking: MutableState<Boolean>) =
    CourseReminderOpenPicker(minutes, draft, picking)()
internal fun openNotificationSettings(context: Context, error: MutableState<String?>) = CourseReminderOpenAppSettings(context, error)()
internal fun openChannelSettings(context: Context, error: MutableState<String?>) = CourseReminderOpenChannelSettings(context, error)()
internal fun openExactAlarmSettings(context: Context, error: MutableState<String?>) = CourseReminderOpenExactAlarm(context, error)()
internal fun sendTestReminder(context: Context, testing: MutableState<Boolean>) = CourseReminderRunTest(context, testing)()
@Composable internal fun RowScope.notificationSettingsLabel() = Text("打开通知设置")
@Composable internal fun RowScope.exactAlarmLabel() = Text("允许闹钟和提醒")

/** Opens a system settings page; a device without that page leaves a message in error. */
internal fun openSettings(context: Context, error: MutableState<String?>, intent: Intent) {
    try {
        // FLAG_ACTIVITY_NEW_TASK is added because the context passed in may not be an Activity,
        // and Android needs a new task to start an activity from one that is not.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // A successful launch clears any message left by an earlier failed attempt.
        error.value = null
    } catch (_: ActivityNotFoundException) {
        // Only ActivityNotFoundException is caught; any other exception reaches the caller.
        error.value = "无法打开系统设置，请在系统设置中手动开启"
    }
}

@Composable
fun CourseReminderSettings() {
    val context = LocalContext.current
    val user = remember { mutableStateOf<String?>(null) }
    val enabled = remember { mutableStateOf(false) }
    // minutes holds the saved lead time, and draft holds the picker's choice until it is
    // confirmed. Both show 10 until the first refresh reads the stored value.
    val minutes = remember { mutableStateOf(10) }
    val draft = remember { mutableStateOf(10) }
    val picking = remember { mutableStateOf(false) }
    // allowed and exact start as true until the refresh loop reads the real values.
    val allowed = remember { mutableStateOf(true) }
    val exact = remember { mutableStateOf(true) }
    val headsUp = remember { mutableStateOf(false) }
    val testing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val next = CourseReminders.nextLabel.collectAsState()
    // The callback ignores the granted flag and asks CourseReminders again, so allowed always
    // matches the system state.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        allowed.value = CourseReminders.notificationsAllowed(context)
    }
    // Keyed on Unit, this starts once when the page enters composition and is cancelled when the
    // page leaves it. The refresh lambda writes every state above.
    LaunchedEffect(Unit) {
        courseReminderRefreshLoop(context, {
            user.value = CourseReminders.owner(context)
            enabled.value = CourseReminders.enabled(context)
            minutes.value = CourseReminders.minutes(context)
            allowed.value = CourseReminders.notificationsAllowed(context)
            exact.value = CourseReminders.exactAllowed(context)
            // headsUp is true only when the reminder channel's importance is IMPORTANCE_HIGH or
            // higher.
            headsUp.value = context.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(CourseReminders.CHANNEL).importance >= NotificationManager.IMPORTANCE_HIGH
        }, user)
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("课前提醒", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // The switch stays disabled until the refresh finds an owner.
            Switch(
                checked = enabled.value,
                onCheckedChange = CourseReminderEnabledChange(context, permission, enabled),
                enabled = user.value != null,
            )
        }
        if (user.value == null) Text("登录并同步课表后可开启课前提醒", style = MaterialTheme.typography.bodySmall)
        // The lead time, the next label, the warnings and the test button appear only while
        // reminders are enabled, and they animate in and out.
        AnimatedVisibility(
            visible = enabled.value,
        ) { CourseReminderVisibleContent(minutes, draft, picking, next, allowed, context, error, headsUp, exact, testing)(this) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    if (picking.value) {
        AlertDialog(
            onDismissRequest = ClosePickerAction(picking),
            confirmButton = { TextButton(onClick = ConfigureReminderAction(context, draft, minutes, picking)) { Text("确定") } },
            dismissButton = { TextButton(onClick = ClosePickerAction(picking)) { Text("取消") } },
            title = { Text("提醒时间") },
            text = {
                Column {
                    // Fixed lead-time choices in minutes. The value 0 is labelled as the start of
                    // class.
                    listOf(0, 5, 10, 15, 20, 30, 45, 60).forEach { value ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A tap only writes draft, and the radio buttons follow draft.value.
                            RadioButton(selected = draft.value == value, onClick = { DraftMinutesChange(draft)(value) })
                            Text(if (value == 0) "上课时" else "提前 $value 分钟")
                        }
                    }
                }
            },
        )
    }
}

@Composable
fun CourseReminderPopup(onOpenSchedule: () -> Unit) {
    // When there is no popup the function returns early and draws nothing.
    val popup = CourseReminders.popup.collectAsState().value ?: return
    // The card closes by itself when it expires, two minutes after it was posted.
    LaunchedEffect(popup) {
        // Waits for whatever time is left. coerceAtLeast(0) closes an already expired card at
        // once, and keying the effect on popup restarts the timer for each new card.
        delay((popup.expires - System.currentTimeMillis()).coerceAtLeast(0))
        // The card is cleared only if it is still showing, so a newer popup posted during the
        // delay stays.
        if (CourseReminders.popup.value == popup) CourseReminders.popup.value = null
    }
    // A tap outside the card and the "知道了" button both use the same dismiss action.
    AlertDialog(
        onDismissRequest = CourseReminderPopupDismiss,
        confirmButton = { TextButton(onClick = CourseReminderPopupOpen(onOpenSchedule)) { Text("查看课表") } },
        dismissButton = { TextButton(onClick = CourseReminderPopupDismiss) { Text("知道了") } },
        title = { Text(popup.title) },
        text = { Text(popup.message) },
    )
}
