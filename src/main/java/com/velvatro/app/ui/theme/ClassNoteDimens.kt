/*
 * Shared corner radius and spacing sizes, kept as plain Ints without units.
 */
package com.velvatro.app.ui.theme

object ClassNoteDimens {
    val radiusLg = 20
    val radiusMd = 14
    val space = 12
}
