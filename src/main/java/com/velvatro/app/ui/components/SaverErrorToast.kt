/*
 * Shows an export failure as a long toast that includes the exception message.
 */
package com.velvatro.app.ui.components

import android.content.Context
import android.widget.Toast

internal fun showExportError(context: Context, e: Exception) {
    Toast.makeText(context, "导出失败：${e.message}", Toast.LENGTH_LONG).show()
}
