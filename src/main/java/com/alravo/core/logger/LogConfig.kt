package com.alravo.core.logger

/**
 * Switches for the library's logging: enabled turns on its info and debug lines, debug the
 * detailed traces.
 */
object LogConfig {
    @Volatile
    var enabled = true

    @Volatile
    var debug = false

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    @JvmStatic
    fun isDebug(): Boolean = debug
}
