package com.alravo.core.logger

/**
 * The library's log. A message with arguments is formatted as String.format does. Debug and info
 * lines are written only while LogConfig is enabled.
 */
object CoreLogger {
    @JvmStatic
    val logger = DefaultLogger()

    private fun format(msg: String, args: Array<out Any?>): String =
        if (args.isEmpty()) msg else String.format(msg, *args)

    @JvmStatic
    fun debug(msg: String, vararg args: Any?) {
        if (LogConfig.isEnabled()) logger.log("D", format(msg, args))
    }

    @JvmStatic
    fun info(msg: String, vararg args: Any?) {
        if (LogConfig.isEnabled()) logger.log("I", format(msg, args))
    }

    @JvmStatic
    fun warn(msg: String, vararg args: Any?) = logger.log("W", format(msg, args))

    @JvmStatic
    fun error(msg: String, vararg args: Any?) = logger.log("E", format(msg, args))
}
