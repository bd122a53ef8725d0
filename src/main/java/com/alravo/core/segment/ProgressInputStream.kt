package com.alravo.core.segment

import java.io.FilterInputStream
import java.io.InputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.buffer
import okio.source

/**
 * A body stream that feeds the listener as it is read, as ProgressSource does for a response body.
 */
class ProgressInputStream(stream: InputStream, length: Long, contentType: String, listener: ProgressListener) :
    FilterInputStream(
        ProgressResponseBody(stream.source().buffer().asResponseBody(contentType.toMediaTypeOrNull(), length), listener)
            .byteStream()
    )
