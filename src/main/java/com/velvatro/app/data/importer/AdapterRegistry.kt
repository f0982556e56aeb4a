/*
 * Picks a timetable adapter by searching the page URL and signature for each system's marker
 * words, then parses every table on the page through TableImporter. Adapters are tried in list
 * order and the first match wins. The generic entry has no markers, so it never matches and is
 * used only as the fallback. When no courses are found, a warning is appended telling the user to
 * open the term timetable or import a file, and not a login page.
 */
package com.velvatro.app.data.importer

object AdapterRegistry {
    val adapters: List<TimetableAdapter> = listOf(
        SystemAdapter("zhengfang", "正方教务", listOf("zfsoft", "jwglxt", "xskbcx", "xs_main", "正方")),
        SystemAdapter("qiangzhi", "强智教务", listOf("qzdatasoft", "jsxsd", "xskb_list", "强智")),
        SystemAdapter("kingosoft", "青果教务", listOf("kingosoft", "jwweb", "znpk", "青果")),
        SystemAdapter("shuwei", "树维教务", listOf("eams", "courseTable", "studentPortal")),
        SystemAdapter("kingo", "金智教务", listOf("wisedu", "wiscom", "ehall", "emap")),
        SystemAdapter("urp", "URP综合教务", listOf("urp", "thisSemesterCurriculum", "xkAction")),
        SystemAdapter("generic", "通用网页", emptyList())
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
            // Only the Zhengfang adapter sets TableImporter's mobile flag, and only when "mobile"
            // appears anywhere in the URL, case-insensitively.
            val mobileZhengfang = systemId == "zhengfang" && pageData.url.contains("mobile", true)
            val batches = pageData.tables.map { TableImporter.parse(it, options, displayName, mobileZhengfang) }
            return ImportBatch(
                courses = batches.flatMap { it.courses }.distinctBy { it.key() },
                warnings = batches.flatMap { it.warnings }.distinct(),
                source = "教务页面 · " + displayName
            )
        }
    }
}
