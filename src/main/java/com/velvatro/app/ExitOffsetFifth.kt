/*
 * Exit target a fifth of width rightward: 1000 gives 200.
 */
package com.velvatro.app

internal object ExitOffsetFifth : (Int) -> Int {
    override fun invoke(width: Int) = width / 5
}
