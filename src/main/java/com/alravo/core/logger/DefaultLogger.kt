package com.alravo.core.logger

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

/**
 * Writes each line with its level to standard output, errors to standard error.
 */
class DefaultLogger {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun log(level: String, msg: String) {
        val line = "${System.currentTimeMillis()} $level/alravo: $msg"
        if (level == "E") System.err.println(line) else println(line)
    }

    fun json(json: JsonObject) {
        log("D", gson.toJson(json))
    }
}
