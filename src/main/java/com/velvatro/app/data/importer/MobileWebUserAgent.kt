package com.velvatro.app.data.importer

/** Adds a Mobile token to the user agent, placed before Safari/ when that is present. */
internal fun mobileWebUserAgent(default: String): String {
    if (default.contains(Regex("""\bMobile\b""", RegexOption.IGNORE_CASE))) return default
    val safari = Regex("""\s+Safari/""", RegexOption.IGNORE_CASE).find(default)
    return if (safari == null) {
        "$default Mobile"
    } else {
        default.substring(0, safari.range.first) + " Mobile" + default.substring(safari.range.first)
    }
}
