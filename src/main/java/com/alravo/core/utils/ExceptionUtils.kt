/*
 * Renders a throwable's full stack trace, causes included, as one string.
 */
package com.alravo.core.utils

import java.io.PrintWriter
import java.io.StringWriter

object ExceptionUtils {
    @JvmStatic
    fun getStackTrace(e: Throwable): String {
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
