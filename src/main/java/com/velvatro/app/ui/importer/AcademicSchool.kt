/*
 * Holds one school entry with its name, URL, systemId and status strings.
 */
package com.velvatro.app.ui.importer

data class AcademicSchool(
    val id: String,
    val name: String,
    val url: String,
    val systemId: String,
    val status: String,
)
