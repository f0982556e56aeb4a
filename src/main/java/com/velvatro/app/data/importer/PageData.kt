/*
 * Scraped page content: URL, signature, table cells, and text blocks.
 */
package com.velvatro.app.data.importer

data class PageData(
    val url: String,
    val signature: String,
    val tables: List<List<List<String>>>,
    val blocks: List<String> = emptyList()
)
