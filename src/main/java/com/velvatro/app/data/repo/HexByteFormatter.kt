/*
 * Formats one byte as fixed-width lowercase hex, so 10 becomes 0a.
 */
package com.velvatro.app.data.repo

/** 把单个字节格式化为两位小写十六进制。 */
internal object HexByteFormatter : (Byte) -> CharSequence {
  /**
   * The 0xFF mask turns a negative byte such as -1 into ff instead of ffffffff.
   */
  override fun invoke(value: Byte): CharSequence = Integer.toHexString(value.toInt() and 0xFF).padStart(2, '0')
}
