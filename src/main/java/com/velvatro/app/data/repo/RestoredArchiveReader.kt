package com.velvatro.app.data.repo

import com.velvatro.app.util.PrivateFiles

import java.io.File

/** 读取私有文件中的课表归档,按 UTF-8 解码为 JSON 文本。 */
internal suspend fun readRestoredArchive(file: File): String =
  String(PrivateFiles.read(file), Charsets.UTF_8)
