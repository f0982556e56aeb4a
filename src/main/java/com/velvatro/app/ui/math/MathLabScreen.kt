/*
 * Builds a math lab screen with two parts: a pannable, zoomable plot of one or more typed
 * functions, and a formula editor that previews LaTeX or MathML in a WebView. The screen holds the
 * raw text fields. It passes the parsed expression list and x range down to
 * InteractiveFunctionPlot. That composable keeps its own view state (center, spans, cursor) and
 * samples each expression through sampleFunction. The formula path runs from FormulaPreview
 * through formulaHtml, which chooses between sanitizeMathMl and the regex-based latexToMathMl.
 * escapeHtml guards the text that goes into the generated HTML. Saving hands the current
 * expressions, range and formulas to the view model and shows the message it returns.
 */
package com.velvatro.app.ui.math

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.theme.GlassSurface
import com.velvatro.app.ui.theme.currentUiQuality
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

@Composable
fun MathLabScreen(vm: AppViewModel, onBack: () -> Unit) {
    val uiQuality = currentUiQuality()
    val context = LocalContext.current
    // All editor state lives in remember, so these values go back to their defaults whenever this
    // composable leaves the composition.
    var expressions by remember { mutableStateOf("sin(x)") }
    var xMin by remember { mutableStateOf("-10") }
    var xMax by remember { mutableStateOf("10") }
    var latex by remember { mutableStateOf("\\frac{-b \\pm \\sqrt{b^2-4ac}}{2a}") }
    var mathMl by remember { mutableStateOf("<math><mfrac><mrow>−b ± √(b²−4ac)</mrow><mrow>2a</mrow></mfrac></math>") }
    var status by remember { mutableStateOf("") }
    // An unparseable range field falls back to the default bound instead of blocking the plot, so
    // typing "-" alone still leaves a working graph.
    val min = xMin.toDoubleOrNull() ?: -10.0
    val max = xMax.toDoubleOrNull() ?: 10.0
    // One expression per non-blank line. For example "sin(x)\n\n  x^2 " gives ["sin(x)", "x^2"].
    // If every line is blank, the list falls back to sin(x), so the plot always has at least one
    // curve.
    val expressionList = expressions.lines().map { it.trim() }.filter { it.isNotBlank() }.ifEmpty { listOf("sin(x)") }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButtonBack(onBack)
        Text("数学实验室", style = MaterialTheme.typography.headlineMedium)
        Text("像数学绘图工具一样探索函数：输入一行一个函数，双指缩放，拖动平移，移动指针查看坐标。", color = MaterialTheme.colorScheme.onSurfaceVariant)

        GlassSurface(quality = uiQuality, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("函数图像", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    Text("${expressionList.size} 条曲线", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                }
                OutlinedTextField(
                    value = expressions,
                    onValueChange = { expressions = it },
                    label = { Text("函数表达式（每行一个）") },
                    supportingText = { Text("支持 sin / cos / tan / log / exp / sqrt / abs、pi、e 和台式计算器同样的运算符") },
                    modifier = Modifier.fillMaxWidth().height(92.dp)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(xMin, { xMin = it }, label = { Text("最小 x") }, singleLine = true, modifier = Modifier.weight(1f))
                    OutlinedTextField(xMax, { xMax = it }, label = { Text("最大 x") }, singleLine = true, modifier = Modifier.weight(1f))
                }
                // min and max are keys of the plot's view state, so editing either range field
                // resets its pan and zoom.
                InteractiveFunctionPlot(expressionList, min, max, Modifier.fillMaxWidth().height(350.dp))
            }
        }

        GlassSurface(quality = uiQuality, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("公式编辑器", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = latex,
                    onValueChange = { latex = it },
                    label = { Text("LaTeX 公式") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
                )
                OutlinedTextField(
                    value = mathMl,
                    onValueChange = { mathMl = it },
                    label = { Text("MathML") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
                )
                FormulaPreview(latex, mathMl)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = {
                        copyText(context, "LaTeX", latex)
                        status = "已复制 LaTeX"
                    }) { Text("复制 LaTeX") }
                    OutlinedButton(onClick = {
                        copyText(context, "MathML", mathMl)
                        status = "已复制 MathML"
                    }) { Text("复制 MathML") }
                }
                Button(onClick = {
                    status = vm.saveMathLab(expressionList, min, max, latex, mathMl)
                }) { Text("保存到笔记") }
                if (status.isNotBlank()) Text(status, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
private fun FormulaPreview(latex: String, mathMl: String) {
    // The HTML is rebuilt only when one of the two formula strings changes, not on every
    // recomposition.
    val html = remember(latex, mathMl) { formulaHtml(latex, mathMl) }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text("公式预览", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // update runs on each recomposition and reloads the whole document. A null base URL means
        // the page has no origin to resolve relative references against.
        AndroidView(
            factory = FormulaPreviewWebViewFactory,
            update = { it.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null) },
            modifier = Modifier.fillMaxWidth().height(104.dp).background(MaterialTheme.colorScheme.surfaceVariant.copy(.72f), RoundedCornerShape(16.dp))
        )
    }
}

/**
 * Input that starts with a <math tag (any case, after trimming) is treated as MathML and takes
 * priority. Otherwise the LaTeX field is converted. Either way the raw LaTeX is also shown escaped
 * in a monospace fallback block under the rendered formula, or a placeholder is shown if the field
 * is blank.
 */
private fun formulaHtml(latex: String, mathMl: String): String {
    val body = if (mathMl.trim().startsWith("<math", true)) {
        sanitizeMathMl(mathMl)
    } else {
        "<math display=\"block\">${latexToMathMl(latex)}</math>"
    }
    return """
        <html><head><meta name="viewport" content="width=device-width, initial-scale=1"/><style>
        body{margin:0;padding:18px;background:transparent;color:#172554;font-size:25px;text-align:center;font-family:serif}
        math{font-size:25px} .fallback{font-family:monospace;font-size:16px;white-space:pre-wrap;color:#475569}
        </style></head><body>$body<div class="fallback">${escapeHtml(latex.ifBlank { "请输入公式" })}</div></body></html>
    """.trimIndent()
}

/**
 * Converts a small LaTeX subset by regex passes in a fixed order: fractions, roots, braced
 * superscripts, symbol names, then brace stripping. group recurses on each captured argument, so
 * every argument comes back already wrapped in its own mrow.
 */
internal fun latexToMathMl(source: String): String {
    // Generated MathML tags, and each converted argument (already escaped), are swapped for
    // placeholders so escaping leaves them intact
    val protectedTags = mutableListOf<String>()
    fun group(tag: String, value: String) = "§TAG${protectedTags.size}§".also { protectedTags += "<$tag>${latexToMathMl(value)}</$tag>" }

    var text = source.trim()
    if (text.isBlank()) return "<mtext>请输入公式</mtext>"
    // Only brace-free arguments match, so \frac{a}{b} becomes
    // <mfrac><mrow><mrow>a</mrow></mrow><mrow><mrow>b</mrow></mrow></mfrac>. Nested input such as
    // \frac{\sqrt{x}}{2} does not match here. It is handled only by the later passes and the brace
    // removal.
    text = text.replace("""\\frac\s*\{([^{}]*)\}\s*\{([^{}]*)\}""".toRegex()) { "<mfrac>${group("mrow", it.groupValues[1])}${group("mrow", it.groupValues[2])}</mfrac>" }
    // Group 1 is the optional [index]. \sqrt{x} becomes msqrt, while \sqrt[3]{x} becomes mroot
    // with the body first and the index second, which is the child order mroot expects.
    text = text.replace("""\\sqrt(?:\[([^]]+)\])?\s*\{([^{}]*)\}""".toRegex()) {
        val body = group("mrow", it.groupValues[2])
        if (it.groupValues[1].isBlank()) "<msqrt>$body</msqrt>" else "<mroot>$body${group("mrow", it.groupValues[1])}</mroot>"
    }
    // The base must be a run of letters, digits, dots or ")" right before ^{...}. So b^{2}
    // matches, but b^2 without braces keeps its caret as plain text.
    text = text.replace("""([A-Za-z0-9.)]+)\^\{([^{}]+)\}""".toRegex()) { "<msup>${group("mrow", it.groupValues[1])}${group("mrow", it.groupValues[2])}</msup>" }
    val replacements = mapOf(
        "\\pm" to "±", "\\times" to "×", "\\cdot" to "·", "\\infty" to "∞", "\\pi" to "π",
        "\\alpha" to "α", "\\beta" to "β", "\\gamma" to "γ", "\\theta" to "θ", "{" to "", "}" to "", "\\left" to "", "\\right" to ""
    )
    // These replacements must run after the structural regexes, because removing "{" and "}"
    // earlier would stop \frac, \sqrt and ^{} from matching.
    replacements.forEach { (latexPart, symbol) -> text = text.replace(latexPart, symbol) }
    // Each tag is swapped for §TAGn§, where n is its position in protectedTags. For example, the
    // first <mrow> becomes §TAG0§. After escaping, foldIndexed puts each tag back at its own
    // index, so only the generated markup survives as real tags.
    text = text.replace("""</?(?:mfrac|mrow|msqrt|mroot|msup|mi|mn|mtext)>""".toRegex()) { match ->
        "§TAG${protectedTags.size}§".also { protectedTags += match.value }
    }
    return "<mrow>${escapeHtml(text).let { escaped -> protectedTags.foldIndexed(escaped) { index, acc, tag -> acc.replace("§TAG$index§", tag) } }}</mrow>"
}

/** Wraps the converted value in one tag, as the group helper inside latexToMathMl does. */
internal fun latexToMathMlGroup(tag: String, value: String) = "<$tag>${latexToMathMl(value)}</$tag>"

/**
 * Three passes run in order. First, script, style, iframe and object elements are removed together
 * with their content. Next, every remaining tag is rewritten: allowed names are kept as bare
 * opening or closing tags with all attributes dropped, and all other tags are removed while their
 * inner text stays. Finally, any "javascript:" text is removed regardless of case.
 */
private fun sanitizeMathMl(source: String): String {
    val allowed = setOf("math", "mrow", "mi", "mn", "mo", "mtext", "mfrac", "msqrt", "mroot", "msup", "msub", "msubsup", "mtable", "mtr", "mtd")
    return source
        .replace("""(?is)<(script|style|iframe|object)[^>]*>.*?</\1>""".toRegex(), "")
        .replace("""</?([A-Za-z0-9]+)(?:\s+[^>]*)?>""".toRegex()) { match ->
            val tag = match.groupValues[1].lowercase()
            if (tag in allowed) "<${if (match.value.startsWith("</")) "/" else ""}$tag>" else ""
        }
        .replace("""(?i)javascript:""".toRegex(), "")
}

/**
 * "&" must be replaced first. Otherwise the "&" inside the entities added by the later
 * replacements would be escaped a second time.
 */
internal fun escapeHtml(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

@Composable
private fun TextButtonBack(onBack: () -> Unit) {
    TextButton(onClick = onBack) { Text("◀ 返回") }
}

@Composable
private fun InteractiveFunctionPlot(
    rawExpressions: List<String>,
    initialMin: Double,
    initialMax: Double,
    modifier: Modifier = Modifier
) {
    // The view is keyed on the incoming range, so any change to it starts a fresh view. A reversed
    // range such as min 5, max -5 gives a span of -10, which is raised to the 0.01 floor and
    // centered on 0.
    var centerX by remember(initialMin, initialMax) { mutableStateOf(((initialMin + initialMax) / 2.0).takeIf { it.isFinite() } ?: 0.0) }
    var xSpan by remember(initialMin, initialMax) { mutableStateOf((initialMax - initialMin).coerceIn(.01, 1_000_000.0).takeIf { it.isFinite() } ?: 20.0) }
    var centerY by remember { mutableStateOf(0.0) }
    var yHalfSpan by remember { mutableStateOf(5.0) }
    var showGrid by remember { mutableStateOf(true) }
    var showAxes by remember { mutableStateOf(true) }
    var cursor by remember { mutableStateOf<Pair<Double, Double>?>(null) }

    // The plot area is [centerX - span/2, centerX + span/2] horizontally and [centerY - yHalfSpan,
    // centerY + yHalfSpan] vertically. The x and y zoom levels are kept separately.
    val span = xSpan.coerceIn(.01, 1_000_000.0)
    val minX = centerX - span / 2
    val maxX = centerX + span / 2
    // Resampling happens only when the expressions or the visible x window change. Panning in y or
    // toggling the grid reuses the cached samples.
    val plotData = remember(rawExpressions, minX, maxX) { rawExpressions.map { sampleFunction(it, minX, maxX) } }
    val colors = listOf(
        Color(0xFF2563EB), Color(0xFF059669), Color(0xFFDB2777),
        Color(0xFFEA580C), Color(0xFF7C3AED)
    )
    val gridColor = MaterialTheme.colorScheme.outline.copy(alpha = .25f)
    val axisColor = MaterialTheme.colorScheme.onSurfaceVariant
    val primary = MaterialTheme.colorScheme.primary

    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FilterChip(showGrid, { showGrid = !showGrid }, label = { Text("网格") })
            Spacer(Modifier.width(6.dp))
            FilterChip(showAxes, { showAxes = !showAxes }, label = { Text("坐标轴") })
            Spacer(Modifier.weight(1f))
            IconButton(onClick = {
                centerX = (initialMin + initialMax) / 2.0
                xSpan = (initialMax - initialMin).coerceIn(.01, 1_000_000.0)
                centerY = 0.0; yHalfSpan = 5.0
            }) { Icon(Icons.Default.Refresh, contentDescription = "重置视图") }
        }
        val background = MaterialTheme.colorScheme.surface.copy(alpha = .58f)
        // The canvas margins (46 left, 12 right, 14 top, 30 bottom, in pixels) appear in the
        // gesture handler, the cursor handler and the draw block. All three must use the same
        // values, or the cursor and pan math will stop matching the drawing.
        Canvas(
            modifier = modifier
                .background(background, RoundedCornerShape(20.dp))
                .pointerInput(initialMin, initialMax) {
                    // Keyed on the range, as the view state is, so a new range's state objects are
                    // the ones this handler reads and writes.
                    detectTransformGestures { _, pan, zoom, _ ->
                        val plotWidth = (size.width - 46f - 12f).coerceAtLeast(1f)
                        val plotHeight = (size.height - 14f - 30f).coerceAtLeast(1f)
                        // A pinch divides both spans by the zoom factor, so zoom 2 turns a span of
                        // 20 into 10. The result is clamped to the same 0.01..1e6 range as the
                        // initial span.
                        if (zoom != 1f) {
                            xSpan = (xSpan / zoom.toDouble()).coerceIn(.01, 1_000_000.0)
                            yHalfSpan = (yHalfSpan / zoom.toDouble()).coerceIn(.01, 1_000_000.0)
                        }
                        // Converts the drag from pixels to units: with a 300 px plot width and a
                        // span of 20, a 30 px drag right moves centerX by 2 to the left, so the
                        // content follows the finger. Screen y grows downward, so the y pan is
                        // added.
                        centerX -= pan.x / plotWidth * xSpan
                        centerY += pan.y / plotHeight * yHalfSpan * 2.0
                    }
                }
                .pointerInput(minX, maxX, centerY, yHalfSpan) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            event.changes.firstOrNull()?.let { change ->
                                val left = 46f; val right = size.width - 12f
                                val top = 14f; val bottom = size.height - 30f
                                if (change.position.x in left..right && change.position.y in top..bottom) {
                                    val x = minX + ((change.position.x - left) / (right - left)) * span
                                    // Inverse of py: the top edge maps to centerY + yHalfSpan and
                                    // the bottom edge to centerY - yHalfSpan.
                                    val y = centerY + (0.5f - ((change.position.y - top) / (bottom - top))) * yHalfSpan * 2.0
                                    cursor = x to y
                                }
                            }
                        }
                    }
                }
                .then(modifier)
        ) {
            val left = 46f; val top = 14f
            val plotWidth = (size.width - left - 12f).coerceAtLeast(1f)
            val plotHeight = (size.height - top - 30f).coerceAtLeast(1f)
            val right = left + plotWidth; val bottom = top + plotHeight
            // Maps data to pixels: with minX -10, span 20 and a 300 px width, x = 0 lands at 46 +
            // 0.5 × 300 = 196. py flips the axis so that larger y is drawn higher.
            fun px(x: Double) = left + ((x - minX) / span).toFloat() * plotWidth
            fun py(y: Double) = top + (1f - ((y - (centerY - yHalfSpan)) / (yHalfSpan * 2.0)).toFloat()) * plotHeight

            if (showGrid) {
                // Aims for about 10 vertical and 8 horizontal grid lines. Each loop starts one
                // step at or below the visible edge and runs one step past the far edge, so lines
                // partly off the window still cover the whole area. Far from zero a step can be
                // too small to change x, and the x loop then stops.
                val xStep = niceStep(span / 10.0)
                var x = floorTo(minX, xStep)
                while (x <= maxX + xStep && x + xStep > x) {
                    drawLine(gridColor, Offset(px(x), top), Offset(px(x), bottom), strokeWidth = 1f)
                    x += xStep
                }
                val yStep = niceStep(yHalfSpan * 2.0 / 8.0)
                var y = floorTo(centerY - yHalfSpan, yStep)
                while (y <= centerY + yHalfSpan + yStep) {
                    drawLine(gridColor, Offset(left, py(y)), Offset(right, py(y)), strokeWidth = 1f)
                    y += yStep
                }
            }
            if (showAxes) {
                // Each axis is drawn only when zero lies inside the visible window on that axis.
                if (minX <= 0.0 && maxX >= 0.0) drawLine(axisColor, Offset(px(0.0), top), Offset(px(0.0), bottom), strokeWidth = 2f)
                if (centerY - yHalfSpan <= 0.0 && centerY + yHalfSpan >= 0.0) drawLine(axisColor, Offset(left, py(0.0)), Offset(right, py(0.0)), strokeWidth = 2f)
            }
            plotData.forEachIndexed { curveIndex, data ->
                val path = Path(); var hasStart = false
                data.values.forEach { (x, y) ->
                    if (!x.isFinite() || !y.isFinite() || abs(y - centerY) > yHalfSpan * 3.0) {
                        hasStart = false
                    } else if (!hasStart) {
                        path.moveTo(px(x), py(y)); hasStart = true
                    } else path.lineTo(px(x), py(y))
                }
                // Colors cycle through the list, so a sixth curve reuses the first color.
                drawPath(path, colors[curveIndex % colors.size], style = Stroke(width = 3.5f))
            }
            cursor?.let { (cx, cy) ->
                if (cx in minX..maxX && cy in (centerY - yHalfSpan)..(centerY + yHalfSpan)) {
                    drawLine(primary.copy(alpha = .45f), Offset(px(cx), top), Offset(px(cx), bottom), strokeWidth = 1.5f)
                    drawCircle(color = primary, radius = 5f, center = Offset(px(cx), py(cy)))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "x: ${cursor?.let { "%.3f".format(it.first) } ?: "—"}    y: ${cursor?.let { "%.3f".format(it.second) } ?: "—"}",
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text("拖动平移 · 双指缩放", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
        }
        // Only the first failing expression's message is shown, even when several fail.
        plotData.firstOrNull { it.error != null }?.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Rounds a raw step to 1, 2, 5 or 10 times a power of ten. For example, 2.0 has base 1 and
 * fraction 2, giving 2, while 0.37 has base 0.1 and fraction 3.7, giving 0.5. Values below 1e-9
 * are raised to that floor so log10 stays finite.
 */
private fun niceStep(raw: Double): Double {
    val value = raw.coerceAtLeast(1e-9)
    val exponent = floor(log10(value))
    val base = 10.0.pow(exponent)
    return when (val fraction = value / base) {
        in 0.0..<1.5 -> base
        in 1.5..<3.5 -> 2 * base
        in 3.5..<7.5 -> 5 * base
        else -> 10 * base
    }
}

/**
 * Rounds down to the nearest multiple, negatives included: floorTo(-7.3, 2) = floor(-3.65) × 2 =
 * -8.
 */
private fun floorTo(value: Double, step: Double): Double = floor(value / step) * step

private fun sampleFunction(expression: String, minX: Double, maxX: Double): PlotData {
    // A window up to exactly 1e6 wide passes this check, which matches the clamp the plot applies
    // to its span.
    if (!minX.isFinite() || !maxX.isFinite() || maxX <= minX || maxX - minX > 1_000_000) {
        return PlotData(expression, emptyList(), "请设置有效的 x 范围")
    }
    // The expression is parsed once and then evaluated at 901 evenly spaced x values (indices
    // 0..900), including both ends. For -10..10 that is a step of about 0.022. Any exception from
    // parsing or evaluation discards all samples for this curve and turns the error into a message
    // that names the expression.
    return try {
        val parser = ExpressionParser(expression)
        val steps = 900
        val values = (0..steps).map { index ->
            val x = minX + (maxX - minX) * index / steps
            x to parser.eval(x)
        }
        PlotData(expression, values)
    } catch (e: Exception) {
        PlotData(expression, emptyList(), "${expression.ifBlank { "函数" }}：${e.message ?: "格式无效"}")
    }
}

/**
 * Replaces the primary clip with plain text. The label is metadata only and is not part of the
 * copied text.
 */
internal fun copyText(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}
