package com.alravo.core.utils

import com.google.gson.Gson
import com.google.gson.JsonArray

object GsonUtils {
    private val gson = Gson()

    /**
     * Each element of the array as an object of the class; a null array gives an empty list.
     */
    @JvmStatic
    fun <T> parseList(array: JsonArray?, clazz: Class<T>): List<T> {
        return array?.map { gson.fromJson(it, clazz) } ?: emptyList()
    }
}
