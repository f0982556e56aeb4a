/*
 * Shows a full-screen handwriting pad and turns a saved drawing into an image attachment on a
 * note. When the pad reports its strokes and canvas size, saveHandwritingAttachment renders them
 * onto a white bitmap 2200 px wide and writes it as a JPEG in the view model's photo directory. It
 * then hands the file to PrivateFiles.encrypt. Inside a coroutine, the file name is appended to
 * the existing note's photo list when noteId > 0, or to a new note for the course otherwise. After
 * that a toast is shown and onBack closes the screen.
 */
package com.velvatro.app.ui.notes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize

import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.util.PrivateFiles

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HandwritingScreen(vm: AppViewModel, courseId: Long, noteId: Long, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("手写输入", fontWeight = FontWeight.ExtraBold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回") } },
                actions = { Text("触控笔压感 · ${if (noteId > 0) "写入当前笔记" else "新附件"}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium) }
            )
        },
        containerColor = androidx.compose.ui.graphics.Color.Transparent
    ) { pad ->
        Box(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color(0xFFEFF6FF)).padding(pad)) {
            HandwritingPad(
                onSave = { strokes, sourceSize ->
                    try {
                        // Rendering and writing run synchronously in the callback, so an exception
                        // here shows the failure toast and no note is touched.
                        val image = saveHandwritingAttachment(vm, strokes, sourceSize)
                        scope.launch {
                            // A noteId of zero or less, or a lookup that returns null, both lead
                            // to a new note saved with id 0 under the fixed title.
                            val note = if (noteId > 0) vm.getNote(noteId) else null
                            val photos = note?.let { vm.parsePhotos(it.photoFilesJson).toMutableList() } ?: mutableListOf()
                            // Only the file name is added to the photo list, not the full path.
                            photos.add(image.name)
                            if (note != null) vm.saveNote(note.id, note.courseId, note.title, note.content, photos)
                            else vm.saveNote(0, courseId, "手写笔记", "", photos)
                            Toast.makeText(ctx, "手写内容已保存到笔记", Toast.LENGTH_SHORT).show()
                            // Called after saveNote returns, so the screen closes only once the
                            // note has been saved.
                            onBack()
                        }
                    } catch (_: Exception) {
                        Toast.makeText(ctx, "手写内容保存失败", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxSize(),
                null,
                true
            )
        }
    }
}

fun saveHandwritingAttachment(vm: AppViewModel, strokes: List<HandwritingStroke>, sourceSize: IntSize): File {
    val targetWidth = 2200
    // The height keeps the pad's aspect ratio and is clamped to 500..6000. A 1000×1500 pad gives
    // 3300, and a 1000×100 pad gives 220, which is raised to 500. Coercing the width to at least 1
    // prevents division by zero.
    val targetHeight = (targetWidth * (sourceSize.height.toFloat() / sourceSize.width.coerceAtLeast(1))).toInt().coerceIn(500, 6000)
    val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    Canvas(bitmap).apply {
        // Both axes use one factor, so when the height is clamped the drawing keeps its shape and
        // is cropped or padded at the bottom instead of stretched.
        val scale = targetWidth / sourceSize.width.coerceAtLeast(1).toFloat()
        scale(scale, scale)
        strokes.forEach { stroke ->
            if (stroke.points.size <= 1) return@forEach
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Strokes are drawn fully opaque; only the RGB channels are kept.
                color = if (stroke.eraser) Color.WHITE else Color.valueOf(stroke.color.red, stroke.color.green, stroke.color.blue).toArgb()
                style = Paint.Style.STROKE
                // The average pressure, clamped to 0.08..1, scales the width by 0.68 + 0.62p, a
                // range of about 0.73 to 1.30. For example, p = 0.5 gives 0.99 × width.
                strokeWidth = stroke.width * (0.68f + stroke.points.map { it.pressure }.average().toFloat().coerceIn(0.08f, 1f) * 0.62f)
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            Path().apply {
                // Points are joined in order by straight segments.
                moveTo(stroke.points.first().position.x, stroke.points.first().position.y)
                stroke.points.drop(1).forEach { point -> lineTo(point.position.x, point.position.y) }
                drawPath(this, paint)
            }
        }
    }
    val file = File(vm.photoDir(), "INK_${System.currentTimeMillis()}.jpg")
    // use closes the stream before the file is recycled and encrypted, so the JPEG is complete on
    // disk.
    FileOutputStream(file).use { output -> bitmap.compress(Bitmap.CompressFormat.JPEG, 94, output) }
    bitmap.recycle()
    PrivateFiles.encrypt(file)
    return file
}
