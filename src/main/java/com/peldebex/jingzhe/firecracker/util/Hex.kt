/*
 * Formats bytes as lowercase hex; the tests compare byte arrays with it.
 */
package com.peldebex.jingzhe.firecracker.util

object Hex {
    /** The bytes as lowercase hex, two digits each. */
    @JvmStatic
    fun encodeHexStr(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }
}
