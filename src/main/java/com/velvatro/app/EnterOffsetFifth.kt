/*
 * Enter start offset of a fifth of width: 1000 gives 200.
 */
package com.velvatro.app

internal object EnterOffsetFifth : (Int) -> Int {
    override fun invoke(width: Int) = width / 5
}
