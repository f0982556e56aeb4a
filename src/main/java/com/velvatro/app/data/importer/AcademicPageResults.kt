/*
 * Holds at most one raw page result, keyed by a nonce; each put replaces the previous entry, even
 * one with a different nonce.
 */
package com.velvatro.app.data.importer

/** 教务页面抓取完成后的一次性进程内结果传递区。 */
object AcademicPageResults {
    private var pending: Entry? = null

    @Synchronized
    fun put(nonce: String, raw: String) {
        require(Regex("[a-f0-9-]{36}").matches(nonce))
        require(raw.length <= 2_000_000)
        pending = Entry(nonce, raw, System.nanoTime())
    }

    @Synchronized
    fun take(nonce: String): String? {
        val current = pending ?: return null
        if (current.nonce != nonce) return null
        pending = null
        // The entry is cleared before its age is checked, so a result older than five minutes by
        // nanoTime is discarded and returns null, and it cannot be taken again.
        return current.raw.takeIf { System.nanoTime() - current.created <= 5 * 60_000_000_000L }
    }

    @Synchronized
    fun clear(nonce: String) {
        if (pending?.nonce == nonce) pending = null
    }

    private data class Entry(val nonce: String, val raw: String, val created: Long)
}
