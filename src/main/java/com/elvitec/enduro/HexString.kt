package com.elvitec.enduro

/**
 * Hex text to bytes and back, two upper-case digits a byte.
 */
object HexString {

    fun hexToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { String.format("%02X", it) }
}
