/*
 * Keeps the user's custom academic school entries as a JSON array in shared preferences and merges
 * them with a bundled asset list. save sanitizes the URL before storing it through upsertCustom,
 * and remove filters entries out through removeFromCustom. Both write synchronously and are
 * synchronized on this object, so their read-modify-write steps never interleave.
 */
package com.velvatro.app.ui.importer

import android.content.Context
import com.velvatro.app.data.importer.AcademicUrl
import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object SchoolDirectory {
    /**
     * Any malformed entry makes the whole array read as empty, not partially.
     */
    private fun read(raw: String): List<AcademicSchool> = runCatching {
        val array = JSONArray(raw)
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            AcademicSchool(
                id = item.getString("id"),
                name = item.getString("name"),
                url = item.getString("url"),
                systemId = item.optString("systemId", "generic"),
                status = item.optString("status", "自定义学校，待实测"),
            )
        }
    }.getOrDefault(emptyList())

    fun loadCustom(context: Context): List<AcademicSchool> =
        read(context.getSharedPreferences("academic-schools", Context.MODE_PRIVATE).getString("custom", "[]") ?: "[]")

    fun load(context: Context): List<AcademicSchool> {
        val custom = loadCustom(context)
        val bundled = context.assets.open("academic-schools.json").bufferedReader().use { it.readText() }
        // Custom entries come first, so on a name and URL collision distinctBy keeps the custom
        // one.
        return (custom + read(bundled)).distinctBy { it.name to it.url }
    }

    /**
     * Removing any matching entry first makes re-saving idempotent and moves it to the end.
     * Because the limit is checked before appending, at most 300 entries are stored.
     */
    internal fun upsertCustom(raw: String, name: String, url: String): String {
        val schoolName = name.trim()
        val array = JSONArray(removeFromCustom(raw, schoolName, url))
        require(array.length() < 300) { "自定义学校已达300所" }
        array.put(JSONObject()
            .put("id", url).put("name", schoolName)
            .put("url", url)
            .put("systemId", "generic").put("status", "自定义入口，课表待实测"))
        return array.toString()
    }

    internal fun removeFromCustom(raw: String, name: String, url: String): String {
        val schoolName = name.trim()
        val source = JSONArray(raw)
        val array = JSONArray()
        (0 until source.length()).forEach { index ->
            val item = source.getJSONObject(index)
            // An entry is dropped only when both its name and its URL match. Entries with the same
            // name but a different URL are kept.
            if (item.optString("name") != schoolName || item.optString("url") != url) array.put(item)
        }
        return array.toString()
    }

    @Synchronized
    fun save(context: Context, name: String, url: String): List<AcademicSchool> {
        require(name.isNotBlank() && name.length <= 100) { "请填写学校名称（不超过100字）" }
        val uri = URI(AcademicUrl.validate(url))
        val sensitive = Regex(
            "token|ticket|password|passwd|sessionid|authorization|^state$",
            RegexOption.IGNORE_CASE
        )
        // Drops query pairs whose decoded key matches the pattern; for example, "a=1&Token=x"
        // becomes "a=1". If decoding fails, the raw key is tested instead.
        val query = uri.rawQuery?.split('&')
            ?.filter { pair ->
                val key = runCatching { URLDecoder.decode(pair.substringBefore('='), "UTF-8") }
                    .getOrElse { pair }
                !sensitive.containsMatchIn(key)
            }?.joinToString("&").orEmpty()
        // The whole fragment is discarded if any part of its raw text matches.
        val fragment = uri.rawFragment
            ?.takeIf { !sensitive.containsMatchIn(it) }.orEmpty()
        val host = uri.rawAuthority
        val safeUrl = buildString {
            append("${uri.scheme}://$host${uri.rawPath.orEmpty()}")
            if (query.isNotBlank()) append("?$query")
            if (fragment.isNotBlank()) append("#$fragment")
        }
        val preferences = context.getSharedPreferences("academic-schools", Context.MODE_PRIVATE)
        val updated = upsertCustom(preferences.getString("custom", "[]") ?: "[]", name, safeUrl)
        check(preferences.edit().putString("custom", updated).commit()) { "学校配置保存失败" }
        // Returns the merged list, whereas remove returns only the custom entries.
        return load(context)
    }

    @Synchronized
    fun remove(context: Context, name: String, url: String): List<AcademicSchool> {
        val preferences = context.getSharedPreferences("academic-schools", Context.MODE_PRIVATE)
        val updated = removeFromCustom(preferences.getString("custom", "[]") ?: "[]", name, url)
        check(preferences.edit().putString("custom", updated).commit()) { "删除网址失败，请重试" }
        return loadCustom(context)
    }
}
