/*
 * Carries a detected school name and class name plus their evidence.
 */
package com.velvatro.app.data.importer

data class DetectedIdentity(
    val schoolName: String = "",
    val className: String = "",
    val evidence: String = ""
)
