/*
 * Exit target of minus an eighth of width: 800 gives -100.
 */
package com.velvatro.app

internal object ExitOffsetEighth : (Int) -> Int {
    override fun invoke(width: Int) = -width / 8
}
