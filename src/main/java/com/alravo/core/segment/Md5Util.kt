/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits; %02x pads each byte,
 * so 0x0a gives 0a, and a negative byte prints as its unsigned value.
 */
package com.alravo.core.segment

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Md5Util {
    @JvmStatic
    fun md5(key: String): String {
        try {
            val md = MessageDigest.getInstance("MD5")
            val array = md.digest(key.toByteArray(Charsets.UTF_8))
            val sb = StringBuffer()
            for (item in array) {
                sb.append(String.format("%02x", item))
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException(e)
        }
    }
}
