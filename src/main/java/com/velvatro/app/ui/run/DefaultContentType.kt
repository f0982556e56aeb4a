/*
 * Gives every record the same null content type, so all rows share one type.
 */
package com.velvatro.app.ui.run

internal object DefaultContentType : (RunRecord) -> Any? {
    override fun invoke(r: RunRecord): Any? = null
}
