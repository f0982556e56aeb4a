/*
 * Holds one update offer's version, download, checksum, notes, build code and channel fields.
 */
package com.velvatro.app.ui.update

internal data class UpdateInfo(
    val version: String,
    val url: String,
    val notes: String,
    val sha256: String,
    val build: String,
    val versionCode: Int,
    val channel: String,
)
