/*
 * Holds an attachment's name, MIME type and data as plain strings.
 */
package com.velvatro.app.ui.chat

data class ChatAttachment(val name: String, val mime: String, val data: String)
