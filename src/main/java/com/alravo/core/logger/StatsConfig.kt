package com.alravo.core.logger

/**
 * Turns on the schedulers' statistics traces.
 */
object StatsConfig {
    @Volatile
    var enabled = false

    @JvmStatic
    fun enabled(): Boolean = enabled
}
