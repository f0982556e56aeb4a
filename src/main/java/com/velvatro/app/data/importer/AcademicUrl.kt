/*
 * Checks a user-entered academic-system URL and returns its ASCII form, its scheme-host-port
 * origin, or whether it uses plain HTTP. origin and isHttp both run validate first, so they reject
 * the same inputs: error() throws IllegalStateException when the URI fails to parse, and require
 * throws IllegalArgumentException for every other check.
 */
package com.velvatro.app.data.importer

import java.net.URI
import java.util.Locale

object AcademicUrl {
    fun validate(raw: String): String {
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: error("网址格式无效")
        require(raw.length <= 4000) { "网址超过4000字符" }
        require(uri.scheme?.lowercase(Locale.ROOT) in setOf("https", "http")) { "仅支持HTTP或HTTPS教务网址" }
        require(!uri.host.isNullOrBlank()) { "网址缺少主机名" }
        require(uri.userInfo == null) { "网址不能包含用户名或密码" }
        require(uri.port == -1 || uri.port in 1..65535) { "端口无效" }
        require(uri.port !in setOf(21, 22, 23, 25, 53, 110, 143, 465, 587, 993, 995)) { "该端口不能作为教务入口" }
        // Trailing dots are dropped, so a host written as "jw.example.edu." goes through the later
        // checks the same as "jw.example.edu".
        val host = uri.host.lowercase(Locale.ROOT).trimEnd('.')
        require(host.isNotBlank()) { "请使用学校官方域名或校园教务IP地址" }
        require(host != "localhost" && host != "localhost.localdomain" && !host.endsWith(".localhost") && !host.endsWith(".local") && !host.contains(':')) { "请使用学校官方域名或校园教务IP地址" }
        require(!Regex("[^a-z0-9.-]", RegexOption.IGNORE_CASE).containsMatchIn(host)) { "请使用标准学校域名或IP地址" }
        // A host ending in a digit is treated as an IPv4 literal. It must have four dotted parts,
        // each in 0..255, with no leading zeros: "010" parses to 10, and "10" does not equal
        // "010", so the round-trip string check fails.
        if (host.last().isDigit()) {
            val parts = host.split('.').mapNotNull { it.toIntOrNull() }
            require(Regex("\\d{1,3}(\\.\\d{1,3}){3}").matches(host) && parts.size == 4 && host.split('.').zip(parts).all { it.first == it.second.toString() } && parts.all { it in 0..255 }) { "该IP地址不能作为学校教务入口" }
            // Reject unspecified, loopback, multicast/reserved and link-local addresses
            require(parts[0] !in setOf(0, 127) && parts[0] < 224 && !(parts[0] == 169 && parts[1] == 254)) { "该IP地址不能作为学校教务入口" }
        }
        return uri.toASCIIString()
    }

    fun origin(raw: String): String {
        val uri = URI(validate(raw))
        val scheme = uri.scheme.lowercase(Locale.ROOT)
        val port = if (uri.port != -1) uri.port else if (scheme == "https") 443 else 80
        return "$scheme://${uri.host.lowercase(Locale.ROOT).trimEnd('.')}:$port"
    }

    fun isHttp(raw: String): Boolean = URI(validate(raw)).scheme.equals("http", ignoreCase = true)
}
