package com.alravo.core.utils

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The client that segment loads use when the config gives none. Each load derives its own client
 * from it, so they share one connection pool.
 */
class HttpClientHolder private constructor() {
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    companion object {
        @JvmStatic
        val instance: HttpClientHolder by lazy { HttpClientHolder() }
    }
}
