package com.velvatro.app.data.importer

object AdapterRegistry {
    val adapters: List<TimetableAdapter> = listOf(
        SystemAdapter("zhengfang", "", listOf("", "", "", "", "")),
        SystemAdapter("", "", listOf("", "", "", "")),
        SystemAdapter("kingosoft", "", listOf("", "", "", "")),
        SystemAdapter("", "", listOf("", "courseTable", "studentPortal")),
        SystemAdapter("kingo", "", listOf("", "wiscom", "ehall", "emap")),
        SystemAdapter("", "", listOf("", "", "")),
        SystemAdapter("generic", "", emptyList())
    )

    fun parse(page: PageData, options: ImportOptions): ImportBatch {
        val adapter = adapters.firstOrNull { it.matches(page.url, page.signature) } ?: adapters.last()
        val parsed = adapter.parse(page, options)
        val warning = if (parsed.courses.isEmpty()) listOf("当前页面未识别到课程。请进入学期课表，或使用CSV/HTML/ICS文件导入；不要导入登录页。")
            else emptyList()
        return parsed.copy(warnings = parsed.warnings + warning)
    }

    private class SystemAdapter(
        override val systemId: String,
        override val displayName: String,
        private val markers: List<String>
    ) : TimetableAdapter {
        override fun matches(url: String, pageSignature: String) =
            markers.any { (url + " " + pageSignature).contains(it, ignoreCase = true) }

        override fun parse(pageData: PageData, options: ImportOptions): ImportBatch {
            val considerRows = systemId == "zhengfang" && pageData.url.contains("", true)
            val batches = pageData.tables.map { TableImporter.parse(it, options, displayName, considerRows) }
            return ImportBatch(
                courses = batches.flatMap { it.courses }.distinctBy { it.key() },
                warnings = batches.flatMap { it.warnings }.distinct(),
                source = "" + displayName
            )
        }
    }
}
