/*
 * Builds the settings screen as a small in-screen navigator: a saveable `section` key picks
 * between an overview list and several detail panes, with a cross-fade between them. The view
 * model's `meta` and `currentWeek` flows and a UI-quality preference flow feed the overview text
 * and the semester editor. Tapping the semester row copies the current `meta` into `semesterSnap`
 * and opens `SemesterEditor`, which saves through the view model. `SettingsGroup`, `SettingsRow`
 * and `SettingsDivider` are the shared row building blocks, and `label` turns a `UiQuality` into
 * its display name.
 */
package com.velvatro.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velvatro.app.BuildConfig
import com.velvatro.app.data.model.ScheduleMetaEntity
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.theme.GlassSurface
import com.velvatro.app.ui.theme.SpringClickable
import com.velvatro.app.ui.theme.UiPrefs
import com.velvatro.app.ui.theme.UiQuality
import com.velvatro.app.ui.theme.currentUiQuality
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onCheckAppUpdate: () -> Unit,
    initialExpandedSection: String? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val meta = vm.meta.collectAsState()
    val week = vm.currentWeek.collectAsState()
    // `remember(ctx)` builds the preference flow once per context, so recomposition does not start
    // a new collection. `Auto` is shown until the flow first emits.
    val uiQuality = remember(ctx) { UiPrefs.qualityFlow(ctx) }.collectAsState(initial = UiQuality.Auto)

    // `initialSection` only seeds the first value. `rememberSaveable` keeps the open pane across
    // configuration changes, and later changes to the parameter are ignored.
    val section = rememberSaveable { mutableStateOf(initialExpandedSection) }
    val showSemester = rememberSaveable { mutableStateOf(false) }
    // These three are plain `remember` state, so unlike `showSemester` they are reset when the
    // activity is recreated.
    val semesterSnap = remember { mutableStateOf<ScheduleMetaEntity?>(null) }
    val semesterLoading = remember { mutableStateOf(false) }
    val semesterError = remember { mutableStateOf<String?>(null) }

    // A sub-section opened from the overview returns to it; one opened directly leaves the screen.
    val back: () -> Unit = {
        if (section.value != null && initialExpandedSection == null) section.value = null else onBack()
    }

    // Enabled only while a pane is open. On the overview, system back falls through to whatever
    // handler sits outside this screen.
    BackHandler(enabled = section.value != null) {
        back()
    }

    // Any key not listed here gets the generic settings title, and SettingsContent shows the
    // overview for it.
    val title = when (section.value) {
        "times" -> "作息时间"
        "reminders" -> "上课提醒"
        "widgets" -> "桌面小组件"
        "appearance" -> "外观与动效"
        "about" -> "关于课记"
        else -> "设置"
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = {
                IconButton(onClick = back) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )
    }, containerColor = Color.Transparent) { padding ->
        AnimatedContent(
            targetState = section.value,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "settings-section",
        ) { current ->
            SettingsContent(current, padding, section, week, meta, semesterLoading, scope, ctx, semesterSnap, showSemester, semesterError, uiQuality, onCheckAppUpdate)
        }
    }

    // Only two paths clear `showSemester`: `onDismiss`, and the success callback given to
    // `saveScheduleMeta`. That callback runs the editor's `saved` first and then hides the dialog.
    // `failed` is passed through unchanged, so the dialog stays shown after a reported failure.
    if (showSemester.value) {
        SemesterEditor(
            meta = semesterSnap.value,
            currentWeek = week.value,
            onDismiss = { showSemester.value = false },
        ) { entity, saved, failed ->
            vm.saveScheduleMeta(entity, HideSemesterAndSave(saved, showSemester), failed)
        }
    }
}

/**
 * Draws a small section label above a glass card that stacks the given rows vertically.
 */
@Composable
internal fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            title,
            modifier = Modifier.padding(horizontal = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // Reads the quality through `currentUiQuality()` instead of taking a parameter, so every
        // group follows the same ambient setting without it being threaded through the calls.
        GlassSurface(quality = currentUiQuality()) {
            Column { content() }
        }
    }
}

/**
 * Inset by 16dp on each side and drawn at 35% of the outline-variant alpha, so rows inside a glass
 * card are separated only faintly.
 */
@Composable
fun SettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f),
    )
}

/**
 * Shows an icon, a title, an optional subtitle and an optional value as one spring-animated tap
 * target. When `enabled` is false, that flag is passed on to `SpringClickable`.
 */
@Composable
fun SettingsRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    subtitle: String? = null,
    value: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    SpringClickable(currentUiQuality(), onClick, enabled = enabled) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Narrow rows move the value below the title instead of to the trailing edge.
            val compact = maxWidth < 340.dp
            Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.size(10.dp))
                // `weight(1f)` lets the text column take the width left over by the icon and the
                // value, so a long title wraps instead of pushing the value off the row.
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.bodyLarge)
                    if (subtitle != null) {
                        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Together with the check at the trailing edge below, this makes sure the
                    // value is drawn exactly once, in whichever position the width selects.
                    if (compact && value != null) {
                        Text(value, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                if (!compact && value != null) {
                    Spacer(Modifier.size(8.dp))
                    Text(value, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * The `when` covers every `UiQuality` value as an expression with no else branch, so adding a new
 * quality stops compilation here until it is given a name.
 */
internal fun UiQuality.label(): String = when (this) {
    UiQuality.Auto -> "自动"
    UiQuality.Low -> "轻量"
    UiQuality.Mid -> "柔和"
    UiQuality.High -> "通透"
}
