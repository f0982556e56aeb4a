/*
 * Supplies the national school directory with per-school academic endpoints, starting from a
 * bundled asset and optionally overlaying a downloaded copy kept in app storage. Every source goes
 * through parse, which enforces size and count limits and drops endpoints whose URL fails
 * validation. Then checked requires the downloaded list to have the same ids and names as the
 * bundled one, so only endpoints can change. load fills an in-memory cache once per process, and
 * refresh may replace it after a throttled download. The cached list, cacheUsable and attemptedAt
 * are shared between the two.
 */
package com.velvatro.app.ui.importer

import android.content.Context
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.importer.AcademicUrl
import java.io.File
import java.util.Locale
import org.json.JSONArray

object NationalSchools {
    private const val MAX_DATA_CHARS = 5_000_000
    private const val MAX_ENDPOINTS_PER_SCHOOL = 40
    private const val MAX_ENDPOINT_TEXT_CHARS = 180
    private const val EXPECTED_SCHOOL_COUNT = 3196
    private const val VALIDATION_BUILD = 49
    private const val REFRESH_INTERVAL_MS = 12L * 60L * 60L * 1000L
    private const val RETRY_DELAY_MS = 5L * 60L * 1000L
    @Volatile
    private var cached: List<SchoolEntry>? = null
    @Volatile
    private var cacheUsable = false
    @Volatile
    private var attemptedAt = 0L

    /**
     * Any oversize input, wrong school count, missing required key or too many endpoints throws,
     * rejecting the whole document rather than returning a partial list.
     */
    internal fun parse(raw: String): List<SchoolEntry> {
        require(raw.length <= MAX_DATA_CHARS)
        val schools = JSONArray(raw)
        require(schools.length() == EXPECTED_SCHOOL_COUNT)
        return (0 until schools.length()).map { index ->
            val school = schools.getJSONObject(index)
            val endpoints = school.getJSONArray("endpoints")
            require(endpoints.length() <= MAX_ENDPOINTS_PER_SCHOOL)
            SchoolEntry(
                id = school.getString("id"),
                name = school.getString("name"),
                province = school.optString("province"),
                pinyin = school.getString("pinyin"),
                initials = school.getString("initials"),
                endpoints = (0 until endpoints.length()).mapNotNull { endpointIndex ->
                    val endpoint = endpoints.getJSONObject(endpointIndex)
                    val url = endpoint.getString("url")
                    // A URL that fails validation drops only that endpoint, not the school. The
                    // stored url is the original string, not the value returned by validate.
                    runCatching { AcademicUrl.validate(url) }.getOrNull()?.let {
                        SchoolEndpoint(
                            label = endpoint.getString("label").take(MAX_ENDPOINT_TEXT_CHARS),
                            url = url,
                            status = endpoint.getString("status").take(MAX_ENDPOINT_TEXT_CHARS),
                        )
                    }
                },
            )
        }
    }

    private fun bundled(context: Context): List<SchoolEntry> = parse(
        context.assets.open("school-directory.json").bufferedReader().use { it.readText() },
    )

    /**
     * Keeps the bundled order and names and takes only endpoints from the new data. A duplicate id
     * collapses in associateBy, so the size check fails; for example, base ids {a,b} against new
     * ids {a,a} gives a size of 1 against 2.
     */
    internal fun checked(raw: String, base: List<SchoolEntry>): List<SchoolEntry> {
        val refreshed = parse(raw).associateBy { it.id }
        require(refreshed.size == base.size)
        require(refreshed.keys == base.map { it.id }.toSet())
        return base.map { school ->
            val newSchool = refreshed.getValue(school.id)
            require(school.name == newSchool.name)
            school.copy(endpoints = newSchool.endpoints)
        }
    }

    fun load(context: Context): List<SchoolEntry> {
        // Once set, the in-memory list is returned without touching disk, so later cache writes
        // reach callers only through refresh.
        cached?.let { return it }
        val bundled = bundled(context)
        val cacheFile = File(context.filesDir, "academic-directory.json")
        val validatedBuild = context.getSharedPreferences("academic-directory-cache", Context.MODE_PRIVATE)
            .getInt("validated-build", -1)
        // The disk copy is used only when the stored marker equals VALIDATION_BUILD, the file is
        // within the size limit and it passes checked. Otherwise any failure falls back to the
        // bundled list.
        val cachedData = runCatching {
            require(validatedBuild == VALIDATION_BUILD)
            require(cacheFile.length() <= MAX_DATA_CHARS)
            checked(cacheFile.readText(), bundled)
        }.getOrNull()
        cacheUsable = cachedData != null
        return (cachedData ?: bundled).also { cached = it }
    }

    fun refresh(context: Context): List<SchoolEntry> {
        val schools = load(context)
        val now = System.currentTimeMillis()
        val cacheFile = File(context.filesDir, "academic-directory.json")
        // After any attempt, further calls within five minutes return the current list without a
        // network request, whether that attempt succeeded or failed.
        if (now - attemptedAt < RETRY_DELAY_MS) return schools
        if (cacheUsable && cacheFile.exists()) {
            val age = now - cacheFile.lastModified()
            // A negative age, meaning a modification time in the future, falls outside the range
            // and forces a refresh.
            if (age in 0 until REFRESH_INTERVAL_MS) return schools
        }
        attemptedAt = now
        return runCatching {
            val data = CloudApi.schoolDirectory()
            val bundled = bundled(context)
            val refreshed = checked(data, bundled)
            // Renaming happens only after the full text is written, so a failed write never
            // replaces the existing cache file.
            val temp = File(context.filesDir, "academic-directory.json.tmp")
            temp.writeText(data)
            check(temp.renameTo(cacheFile))
            // Set from commit's result, so a failed preference write leaves the new file unused by
            // later load calls.
            cacheUsable = context.getSharedPreferences("academic-directory-cache", Context.MODE_PRIVATE)
                .edit().putInt("validated-build", VALIDATION_BUILD).commit()
            refreshed.also { cached = it }
        }.getOrDefault(schools)
    }

    /**
     * A query that is blank after trimming returns the list unchanged. Inner spaces are removed,
     * so "bei jing" searches for "beijing".
     */
    fun search(schools: List<SchoolEntry>, query: String): List<SchoolEntry> {
        val needle = query.trim().lowercase(Locale.ROOT).replace(" ", "")
        if (needle.isEmpty()) return schools
        return schools.filter {
            it.name.contains(needle, ignoreCase = true) || it.pinyin.contains(needle) ||
                it.initials.contains(needle) || it.province.contains(needle)
        }
    }
}
