/*
 * Decides whether an offered update is newer than the installed app. The version must be
 * dot-separated digits; a positive build code alone decides, otherwise versions compare segment by
 * segment.
 */
package com.velvatro.app.ui.update

internal object AppUpdatePolicy {
    /**
     * Non-numeric segments count as 0 and shorter versions are zero-padded, so "1.2" equals
     * "1.2.0"; "1.10" against "1.9" gives positive since 10 > 9.
     */
    fun compare(a: String, b: String): Int {
        val av = a.split('.').map { it.toLongOrNull() ?: 0L }
        val bv = b.split('.').map { it.toLongOrNull() ?: 0L }
        for (index in 0 until maxOf(av.size, bv.size)) {
            val left = av.getOrElse(index) { 0L }
            val right = bv.getOrElse(index) { 0L }
            if (left != right) return left.compareTo(right)
        }
        return 0
    }

    fun newer(version: String, code: Int, current: String, currentCode: Int): Boolean =
        Regex("[0-9]+(\\.[0-9]+)*").matches(version) && when {
            code > 0 -> code > currentCode
            else -> compare(version, current).let { it > 0 || (it == 0 && code > currentCode) }
        }
}
