package com.alravo.core.utils

object CommonUtils {
    /**
     * A segment's body is media: it is not empty and not an HTML or JSON page, such as an error
     * page served with a success status.
     */
    @JvmStatic
    fun isValidContent(contentType: String, size: Int): Boolean {
        if (size <= 0) return false
        val type = contentType.lowercase()
        return !type.contains("text/html") && !type.contains("application/json")
    }
}
