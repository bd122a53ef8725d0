package com.alravo.core.p2p

/**
 * Hears an HTTP segment load: the header (content type, length, and the total size that a
 * Content-Range gives, else 0), then the body with the time it took, or the failure.
 */
interface LoaderCallback {
    fun onFailure(segId: String, code: Int, retry: Boolean)

    fun onHeader(contentType: String, contentLength: Long, fileSize: Long)

    fun onResponse(httpPayload: ByteArray, contentType: String, downloadTime: Long)
}
