/*
 * Holds the summary fields of one cloud class.
 */
package com.velvatro.app.data.cloud

data class CloudClass(val id: String, val name: String, val semester: String, val courses: Int)
