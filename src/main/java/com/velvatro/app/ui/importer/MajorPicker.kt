/*
 * Shows the current major on a button and opens a dialog where the user picks one from a fixed
 * list or enters their own text, and every choice is sent through onSelect and closes the dialog.
 * The open flag and the search query are remembered local state. The chosen value is not stored
 * here, so the caller must pass it back in as value.
 */
package com.velvatro.app.ui.importer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Built from one string split on '|', so list order is kept and no entry can contain '|'.
 */
private val commonMajors = (
    "未分专业|电气工程及其自动化|电子信息工程|电子科学与技术|通信工程|自动化|机器人工程|机械设计制造及其自动化|" +
        "机械电子工程|车辆工程|智能制造工程|材料科学与工程|能源与动力工程|计算机科学与技术|软件工程|网络工程|信息安全|物联网工程|数据科学与大数据技术|人工智能|" +
        "土木工程|建筑学|工程管理|工程造价|给排水科学与工程|环境工程|化学工程与工艺|生物工程|食品科学与工程|" +
        "数学与应用数学|信息与计算科学|物理学|化学|生物科学|统计学|" +
        "临床医学|护理学|药学|口腔医学|康复治疗学|医学检验技术|预防医学|中医学|" +
        "经济学|金融学|国际经济与贸易|会计学|财务管理|审计学|工商管理|市场营销|人力资源管理|物流管理|电子商务|" +
        "法学|社会工作|汉语言文学|英语|日语|俄语|新闻学|广告学|网络与新媒体|" +
        "教育学|小学教育|学前教育|体育教育|应用心理学|历史学|地理科学|旅游管理|行政管理|公共事业管理|" +
        "视觉传达设计|环境设计|产品设计|数字媒体艺术|动画|音乐学|美术学|农学|动物医学"
    ).split('|')

@Composable
fun MajorPicker(value: String, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // The query is cleared before opening, so each opening starts with the full list.
    OutlinedButton(
        onClick = { query = ""; open = true },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("专业（必选）：${value.ifBlank { "点击滚动选择" }}") }

    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton({ open = false }) { Text("关闭") } },
        title = { Text("选择专业") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Typed text is cut to 80 characters.
                OutlinedTextField(value = query, onValueChange = { query = it.take(80) }, label = { Text("搜索并手动补充") }, singleLine = true)
                // A blank value is dropped, so no empty row appears.
                val current = listOf(value).filter { it.isNotBlank() }
                // Putting the current value first means distinct keeps it at the top and removes
                // its later copy if it is also in the fixed list.
                val suggestions = (current + commonMajors).distinct()
                    .filter { query.isBlank() || it.contains(query.trim(), ignoreCase = true) }
                // The height limit keeps the dialog bounded, and longer lists scroll.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    items(suggestions) { major ->
                        TextButton({ onSelect(major); open = false }, modifier = Modifier.fillMaxWidth()) { Text(major) }
                    }
                }
                // Offer the typed text as a custom major when no suggestion matches it exactly
                if (query.isNotBlank() && !suggestions.contains(query.trim())) {
                    // Only an exact match hides this button, so typing part of a name shows both
                    // the matches and this custom entry.
                    TextButton({ onSelect(query.trim()); open = false }) { Text("使用学校专业名称：${query.trim()}") }
                }
            }
        },
    )
}
