/*
 * Exit target a fifth of width rightward: 1000 gives 200.
 */
package com.velvatro.app

private object ExitOffsetFifth : (Int) -> Int {
    override fun invoke(width: Int) = width / 5
}
