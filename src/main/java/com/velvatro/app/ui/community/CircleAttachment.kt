/*
 * Holds one circle chat attachment: its file name, MIME type and data as text.
 */
package com.velvatro.app.ui.community

internal data class CircleAttachment(val name: String, val mime: String, val data: String)
