package com.velvatro.app.data.importer

/** 待导入的解析结果。 */
data class ImportBatch(
    val courses: List<ImportedCourse>,
    val warnings: List<String> = emptyList(),
    /** 用户可读来源标签。 */
    val source: String = "文件",
    /** 识别到的学校/班级信息。 */
    val schoolName: String = "",
    val className: String = "",
    /** 精简证据说明。 */
    val identityEvidence: String = ""
)
