/*
 * Takes one photo with the system camera for a note. The camera writes into a cache file handed out
 * through the FileProvider; the picture is then sealed with PrivateFiles into the private
 * note_photos folder and its path handed back as "extra_photo_path" with RESULT_OK. A cancelled or
 * empty capture is deleted and answered with RESULT_CANCELED.
 */
package com.velvatro.app.ui.notes

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.velvatro.app.util.PrivateFiles
import java.io.File

class NoteCameraActivity : ComponentActivity() {
    private var target: File? = null

    private val capture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = target
        if (taken && file != null && file.length() > 0) {
            val photo = File(File(filesDir, "note_photos"), file.name)
            PrivateFiles.write(photo, file.readBytes())
            setResult(RESULT_OK, Intent().putExtra(EXTRA_PHOTO_PATH, photo.absolutePath))
        } else {
            setResult(RESULT_CANCELED)
        }
        file?.delete()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the capture is still running; only its file needs to be known again.
        target = savedInstanceState?.getString(EXTRA_PHOTO_PATH)?.let(::File)
        if (savedInstanceState != null) return
        val file = File(File(cacheDir, "note_camera").apply { mkdirs() }, "IMG_${System.currentTimeMillis()}.jpg")
        target = file
        capture.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        target?.let { outState.putString(EXTRA_PHOTO_PATH, it.absolutePath) }
    }

    companion object {
        const val EXTRA_PHOTO_PATH = "extra_photo_path"
    }
}
