/*
 * Encodes restored JSON text as UTF-8 bytes and stores it through PrivateFiles.
 */
package com.velvatro.app.data.repo

import com.velvatro.app.util.PrivateFiles

import java.io.File

/** 把恢复得到的原始 JSON 以 UTF-8 写入私有文件。 */
internal suspend fun writeRestoredArchive(file: File, raw: String) {
  PrivateFiles.write(file, raw.toByteArray(Charsets.UTF_8))
}
