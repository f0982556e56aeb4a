/*
 * Renders one chat message as a bubble, right-aligned for the user and left-aligned for any other
 * role. Its view state is remembered per message id. Finished assistant text that contains \(, \[
 * or a dollar sign is handed to FormulaView, which reports back its height and selected text. All
 * other text goes into a read-only BasicTextField that tracks the selection itself. Whichever view
 * is active supplies the selected text, which can be passed to onSave; the whole answer is copied.
 */
package com.velvatro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvatro.app.ui.math.copyText

// Draws one chat message: its label, reasoning, formula or plain text, and its buttons.
@Composable
internal fun ChatBubble(line: ChatLine, onSave: (String) -> Unit) {
    // Only the exact role "user" counts as the user; every other role is drawn as the assistant.
    val isUser = line.role == "user"
    val context = LocalContext.current

    // 选择状态按消息 id 记住；消息文本变化时同步到文本框。
    val selectionState = remember(line.id) { mutableStateOf(TextFieldValue(line.text)) }
    // This re-runs on each new text, such as a streamed chunk, and replaces the field value so the
    // shown text follows the message. The equality check keeps an existing selection when the text
    // has not changed.
    LaunchedEffect(line.text) {
        if (selectionState.value.text != line.text) {
            selectionState.value = TextFieldValue(line.text)
        }
    }
    // These states are keyed on line.id, so they reset when this slot shows a different message.
    val selectedMathSelection = remember(line.id) { mutableStateOf("") }
    val showFormulaSource = remember(line.id) { mutableStateOf(false) }
    // The formula view starts at 100 dp until onHeight reports its measured height.
    val formulaHeightDp = remember(line.id) { mutableStateOf(100) }
    val showReasoning = remember(line.id) { mutableStateOf(false) }

    // 只有流式输出结束后的助手消息才按公式绘制。
    val containsFormula = !isUser &&
        !line.streaming &&
        (line.text.contains("\\(") || line.text.contains("\\[") || line.text.contains('$'))
    // This is recomputed on every recomposition. min and max cover selections dragged backwards,
    // and coerceIn clamps indices left over from longer text. Example: for "abc def" with
    // selection 7..4, the result is "def".
    val selectedText = buildString {
        // 公式排版时使用公式视图中的选择，否则使用文本框中的选择。
        if (containsFormula && !showFormulaSource.value) {
            append(selectedMathSelection.value)
        } else {
            val selection = selectionState.value.selection
            // Equal min and max means a bare cursor, so nothing is appended; user messages never
            // yield a selection here.
            if (!isUser && selection.min != selection.max) {
                append(
                    line.text.substring(
                        selection.min.coerceIn(0, line.text.length),
                        selection.max.coerceIn(0, line.text.length),
                    ).trim(),
                )
            }
        }
    }

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        val bubbleColor = if (isUser) {
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.86f)
        } else {
            MaterialTheme.colorScheme.surface.copy(alpha = 0.74f)
        }
        // On a 400 dp row the bubble is 368 dp wide (92%); on a 1000 dp row it is capped at 680
        // dp.
        Column(modifier = Modifier
            .widthIn(max = 680.dp)
            .fillMaxWidth(0.92f)
            .background(bubbleColor, RoundedCornerShape(20.dp))
            .padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { // 固定顶对齐
            Text(if (isUser) "你" else "MiMo", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(4.dp)) // 标签与正文之间的间距
            if (line.reasoning.isNotBlank()) { // 有模型返回的 reasoning 才显示
                TextButton(onClick = { showReasoning.value = !showReasoning.value }) { Text(if (showReasoning.value) "收起模型思考" else "查看模型思考（接口返回）") }
                // Long reasoning scrolls inside a box at most 180 dp tall instead of stretching
                // the bubble.
                if (showReasoning.value) { Text(line.reasoning, modifier = Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState()), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            }
            if (containsFormula && !showFormulaSource.value) {
                // 完成后的助手消息按公式排版显示。
                FormulaView(modifier = Modifier.fillMaxWidth().height(formulaHeightDp.value.dp), text = line.text, onHeight = { formulaHeightDp.value = it }, onSelection = { selectedMathSelection.value = it })
            } else {
                // BasicTextField 提供选择手柄，内容只读。
                BasicTextField(value = selectionState.value, onValueChange = { selectionState.value = it }, modifier = Modifier.fillMaxWidth(), readOnly = true, textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, lineHeight = 23.sp))
            }
            // Clearing the formula selection on each toggle means switching back to typeset view
            // never offers an old selection.
            if (containsFormula) TextButton(onClick = { showFormulaSource.value = !showFormulaSource.value; selectedMathSelection.value = "" }) { Text(if (showFormulaSource.value) "显示公式排版" else "查看 / 选择原文") }
            // Placeholder shown while streaming before any answer text arrives; the wording
            // depends on whether reasoning has started.
            if (line.streaming && line.text.isBlank()) Text(if (line.reasoning.isBlank()) "消息已收到，正在处理…" else "思考中，回答会逐步显示…", style = MaterialTheme.typography.bodySmall)
            if (line.failed) Text("生成已停止或失败；已收到的内容保留在此。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            // 复制整条回答的原文
            if (!isUser && !line.streaming && line.text.isNotBlank()) {
                TextButton(onClick = { copyText(context, "回答", line.text) }) {
                    Text("📋 复制")
                }
            }
            // Each image adds one "图片" entry after the file names. Example: files ["a.pdf"] and
            // two images give "a.pdf、图片、图片".
            if (line.files.isNotEmpty() || line.images.isNotEmpty()) Text("附件：${(line.files + line.images.map { "图片" }).joinToString("、")}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            // Shown only while the active view has a non-blank selection.
            if (selectedText.isNotBlank()) TextButton(onClick = { onSave(selectedText) }) { Text("保存所选内容") }
        }
    }
}
