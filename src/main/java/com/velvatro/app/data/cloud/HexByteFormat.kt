/*
 * Renders a byte as exactly two lowercase hex digits, including negative bytes.
 */
package com.velvatro.app.data.cloud

// Formats one byte as two lowercase hex digits for the digest string.
internal object HexByteFormat : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
