/*
 * Shared Long callback that ignores its argument, for places that need a handler with no effect.
 */
package com.velvatro.app.ui.importer

private object ImportScreenNoOpLong : (Long) -> Unit {
    override fun invoke(value: Long) {
        // Intentionally does nothing.
    }
}
