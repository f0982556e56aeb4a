/*
 * One chat message, with a random UUID id by default, no attachments or reasoning, and neither
 * streaming nor failed.
 */
package com.velvatro.app.ui.chat

import java.util.UUID

data class ChatLine(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val text: String,
    val images: List<String> = emptyList(),
    val files: List<String> = emptyList(),
    val reasoning: String = "",
    val streaming: Boolean = false,
    val failed: Boolean = false,
)
