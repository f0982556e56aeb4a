package com.velvatro.app.data.importer

import java.time.LocalDate

/** 合并导入时可展示给用户的学期起始日候选。 */
data class ImportDateChoice(
    val monday: LocalDate,
    val reason: String,
    val estimated: Boolean = false
)
