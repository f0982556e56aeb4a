/*
 * Enter start left of place: width 800 starts at -100.
 */
package com.velvatro.app

internal object EnterOffsetEighth : (Int) -> Int {
    override fun invoke(width: Int) = -width / 8
}
