/*
 * Renders two settings sections: one that helps the user place home-screen widgets and makes
 * already placed ones redraw, and one that shows app details and a license dialog. Both are built
 * from SettingsGroup, SettingsRow and SettingsDivider. Their only state is a remembered Compose
 * flag each, so a flag resets to false when its composable leaves composition. The widget section
 * hands the actual refresh work to each widget class's own request method.
 */
package com.velvatro.app.ui.settings

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velvatro.app.R
import com.velvatro.app.widget.KnowledgeWidget
import com.velvatro.app.widget.ScheduleWidgetUpdater
import com.velvatro.app.widget.VocabularyWidget

@Composable
fun WidgetSettings() {
    val context = LocalContext.current
    // This flag only ever goes from false to true here, so the confirmation text stays visible
    // until the composable leaves composition.
    var refreshed by remember { mutableStateOf(false) }
    SettingsGroup("添加到桌面") {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("长按桌面空白处，进入小组件列表，搜索“课记”，可添加知识卡片、今日课程、本周课表或单词卡片。")
            Text(
                "知识卡片支持翻面、下一张和打开复习闯关；账号切换后清空旧卡片。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            OutlinedButton(onClick = {
                val manager = AppWidgetManager.getInstance(context)
                // Launchers without pin support need the widget to be added by hand
                if (manager.isRequestPinAppWidgetSupported) {
                    // The launcher shows its own confirmation for this request. Because null is
                    // passed for both the extras and the callback, the app gets no signal about
                    // whether the user accepted.
                    manager.requestPinAppWidget(ComponentName(context, KnowledgeWidget::class.java), null, null)
                } else {
                    Toast.makeText(context, "请长按桌面，从小组件列表添加“知识卡片”", Toast.LENGTH_LONG).show()
                }
            }) { Text("用系统页添加知识卡片") }
            Text(
                "课程、周次和作息修改后会自动更新。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // All three widget kinds are asked to update in one tap. The flag is set right after
            // the requests are issued, so it means the requests were sent, not that the widgets
            // have finished redrawing.
            OutlinedButton(onClick = {
                ScheduleWidgetUpdater.requestUpdate(context)
                KnowledgeWidget.requestRefresh(context, true)
                VocabularyWidget.requestUpdate(context)
                refreshed = true
            }) { Text("刷新已添加的小组件") }
            if (refreshed) Text(
                "已发送刷新请求",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
fun AboutSettings() {
    val context = LocalContext.current
    // The row's click sets this flag and both the dismiss request and the close button clear it,
    // so the dialog is shown only while it is true.
    var license by remember { mutableStateOf(false) }
    SettingsGroup("课记 ClassNote") {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("版本 1.8.2", style = MaterialTheme.typography.titleMedium)
            Text("课程管理、课堂笔记与学习工具", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("制作人：示例作者", style = MaterialTheme.typography.bodySmall)
        }
        SettingsDivider()
        SettingsRow(
            Icons.Outlined.Description,
            "开源协议",
            "Apache License 2.0"
        ) {
            license = true
        }
    }
    // The dialog is composed after the SettingsGroup call rather than inside it, so its presence
    // does not change the group's layout.
    if (license) {
        AlertDialog(
            onDismissRequest = { license = false },
            confirmButton = { TextButton(onClick = { license = false }) { Text("关闭") } },
            title = { Text("Apache License 2.0") },
            text = {
                Text(
                    context.getString(R.string.app_license_content),
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState())
                )
            }
        )
    }
}
