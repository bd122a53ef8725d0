/*
 * Wraps a response body so its reads pass through ProgressSource and reach the listener, while
 * type and length are delegated. The wrapped source is built once, so repeated source() calls
 * share one count.
 */
package com.alravo.core.segment

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.buffer

class ProgressResponseBody(
    val responseBody: ResponseBody,
    val progressListener: ProgressListener
) : ResponseBody() {
    private var bufferedSource: BufferedSource? = null
    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun source(): BufferedSource {
        if (null == bufferedSource) {
            val source = responseBody.source()
            bufferedSource = ProgressSource(this, source).buffer()
        }
        return bufferedSource!!
    }
}
