package com.alravo.core.utils

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Reads a field of a JSON object. A missing, null or unreadable field gives null for strings,
 * arrays and objects, 0 for numbers and false for booleans. A missing object reads as empty.
 */
object JsonUtils {
    private fun <T> read(json: JsonObject, key: String, default: T, get: (com.google.gson.JsonElement) -> T): T {
        val element = json.get(key)
        if (element == null || element.isJsonNull) return default
        return try {
            get(element)
        } catch (e: Exception) {
            default
        }
    }

    @JvmStatic
    fun getString(json: JsonObject, key: String): String? = read(json, key, null) { it.asString }

    @JvmStatic
    fun getInt(json: JsonObject, key: String): Int = read(json, key, 0) { it.asInt }

    @JvmStatic
    fun getLong(json: JsonObject, key: String): Long = read(json, key, 0L) { it.asLong }

    @JvmStatic
    fun getBoolean(json: JsonObject, key: String): Boolean = read(json, key, false) { it.asBoolean }

    @JvmStatic
    fun getJsonArray(json: JsonObject, key: String): JsonArray? = read(json, key, null) { it.asJsonArray }

    @JvmStatic
    fun getJsonObject(json: JsonObject, key: String): JsonObject = read(json, key, JsonObject()) { it.asJsonObject }
}
