/*
 * Per-system importer: matches selects it by URL and signature, and parse builds the ImportBatch.
 */
package com.velvatro.app.data.importer

interface TimetableAdapter {
    val systemId: String
    val displayName: String
    fun matches(url: String, pageSignature: String): Boolean
    fun parse(pageData: PageData, options: ImportOptions): ImportBatch
}
