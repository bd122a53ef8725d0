/*
 * Fetches one HLS or DASH segment over HTTP on an OkHttp client derived for each call, and reports
 * header, data or failure through a LoaderCallback. In buffered mode the whole body is read and
 * handed to onResponse. In stream mode an input stream goes to onResponseStream. Meanwhile a
 * progress listener, fed by ProgressResponseBody or by ProgressInputStream, stores the chunks in a
 * SegmentBuilder, passes them to its listeners and finally joins them into one array for
 * onResponse. The returned Call lets the caller cancel.
 */
package com.alravo.core.segment

import com.alravo.core.logger.CoreLogger
import com.alravo.core.logger.LogConfig
import com.alravo.core.p2p.LoaderCallback
import com.alravo.core.utils.HttpClientHolder
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

object HttpSegmentLoader {

    @JvmStatic
    fun load(segment: SegmentBase, headers: Map<String, String>?, callback: LoaderCallback, okHttpClient: Call.Factory? = null, stream: Boolean = false, netTimeout: Long? = null, streamProgress: Boolean = false): Call {
        val url = segment.urlString
        val segSn = segment.sn
        val segLevel = segment.level
        val segId = segment.segId
        // The Range value is added to the log line when a partial fetch is requested.
        var log = "httploader load segment url: $url"
        headers?.let {
            if(headers.containsKey("Range")) {
                log += " range ${headers["Range"]}"
            }
        }
        if(LogConfig.isEnabled())
            CoreLogger.info(log)
        val start = System.currentTimeMillis()
        // Stays null unless stream mode sees a positive content length; while null, the progress
        // listener only reports errors.
        var byteBufferChain: SegmentBuilder? = null
        val progressListener = object : ProgressListener {
            override fun update(buffer: ByteBuffer, isLast: Boolean, mimeType: String) {
                // Under the chain lock, a non-empty buffer is stored and each listener gets its
                // own duplicate, so their reads move no shared position. The last buffer marks the
                // chain finished and then drops its listeners.
                byteBufferChain?.let { chain ->
                    synchronized(chain) {
                        if(buffer.hasRemaining()) {
                            if(isLast) {
                                chain.finished = true
                            }

                            synchronized(chain.listeners) {
                                chain.buffers.add(buffer)
                                for(listener in chain.listeners) {
                                    listener.onData(buffer.duplicate(), chain.finished)
                                }
                            }

                            if(chain.finished) {
                                chain.listeners.clear()
                            }
                        }
                    }

                }
                // On the last chunk all stored buffers are summed and joined; chunks of 64000,
                // 64000 and 5000 bytes give a 133000-byte array, passed to onResponse with the
                // elapsed time.
                if(isLast && byteBufferChain != null) {
                    var totalBuffer = 0
                    val buffers = byteBufferChain!!.buffers
                    for(bb in buffers) {
                        totalBuffer += bb.remaining()
                    }
                    val totalBuf = ByteBuffer.allocate(totalBuffer)
                    for(bb in buffers) {
                        // A duplicate is copied, so the chain's buffers keep their bytes for replay.
                        totalBuf.put(bb.duplicate())
                    }
                    val data = totalBuf.array()
                    callback.onResponse(data, mimeType,System.currentTimeMillis() - start)
                }
            }

            // A read error reports failure with code 0 and detaches the chain, so later updates
            // are ignored.
            override fun onError(error: String) {
                CoreLogger.error(error)
                callback.onFailure(segment.segId, 0, false)
                byteBufferChain = null

            }
        }
        // wrapResponse swaps in a progress-counting body only in stream mode; the interceptor is
        // left out when ProgressInputStream does the counting.
        val progressInterceptor = Interceptor { chain ->
            wrapResponse(stream, progressListener, chain)
        }
        // newBuilder shares the base client's pool and dispatcher while keeping this call's
        // interceptor and timeout off the shared client.
        val okHttpClient = (if (okHttpClient == null) {
            HttpClientHolder.instance.okHttpClient
        } else {
            okHttpClient as OkHttpClient
        }).newBuilder()
        if (!streamProgress) {
            okHttpClient.addInterceptor(progressInterceptor)
        }
        netTimeout?.let {
            okHttpClient.readTimeout(netTimeout, TimeUnit.MILLISECONDS)
        }
        val client = okHttpClient.build()

        val request = Request.Builder()
            .url(url)
            .removeHeader("User-Agent")
            .cacheControl(
                CacheControl.Builder()
                    .noStore()
                    .build()
            )
            .method("GET", null)
            .apply {
                headers?.forEach { addHeader(it.key, it.value) }
            }.build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cancellation reaches onFailure as an IOException and is dropped, so the caller
                // hears nothing after cancelling.
                if (call.isCanceled()) {
                    return
                }
                e.printStackTrace()
                callback.onFailure(segment.segId, 0, false)
            }

            override fun onResponse(call: Call, response: Response) {
                // The content type falls back to the segment kind's default when the response has
                // none.
                var datatype: String = ""
                when (segment) {
                    is DashSegment -> {
                        datatype = DashSegment.DEFAULT_CONTENT_TYPE
                    }
                    is HlsSegment -> {
                        datatype = HlsSegment.DEFAULT_CONTENT_TYPE
                    }
                }
                try {
                    // An error status fails the load, with its code, as an unreachable server does.
                    if (!response.isSuccessful) throw Exception("http status ${response.code}")
                    var contentType: String = response.header("content-type", datatype) ?: ""
                    // The total length comes from Content-Range: bytes 0-99/1000 gives 1000.
                    // Without that header it stays 0.
                    var range: Long = 0
                    response.header("Content-Range")?.let {
                        val temp = it.split("/")
                        if (temp.size == 2) {
                            range = temp[1].toLong()
                        }
                    }
                    response.body?.let { body ->
                        val contentLength = body.contentLength()
                        callback.onHeader(contentType, contentLength, range)
                        if (stream) {
                            // A body of unknown length reports -1, so no SegmentBuilder is made
                            // and null is passed on.
                            if (contentLength > 0) {
                                byteBufferChain = SegmentBuilder(segSn, segLevel, segId, contentLength.toInt())
                            }
                            val inputStream = if (!streamProgress) {
                                body.byteStream()
                            } else {
                                ProgressInputStream(
                                    body.byteStream(),
                                    contentLength,
                                    contentType,
                                    progressListener
                                )
                            }
                            (callback as SegmentLoaderCallback).onResponseStream(inputStream, contentType, contentLength, byteBufferChain)
                        } else {
                            // Buffered mode reads the whole body into memory and skips onResponse
                            // if the call was cancelled meanwhile.
                            val total = body.bytes()
                            body.close()
                            if (!call.isCanceled()) callback.onResponse(total, contentType, System.currentTimeMillis() - start)
                        }
                    } ?: throw Exception("response body is null")
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Closing the body releases the connection; the reported code is the HTTP
                    // status, even when the error came after a 2xx.
                    response.body?.close()
                    callback.onFailure(segment.segId, response.code, false)
                }
            }
        })
        return call
    }


    /**
     * Returns the response untouched when it has no body or when not streaming; otherwise it
     * rebuilds it around ProgressResponseBody, so reading the stream feeds the progress listener.
     */
    private fun wrapResponse(stream: Boolean, progressListener: ProgressListener, chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        var body: ResponseBody? = response.body
        if (body != null) {
            if(!stream)
                return response
            body = ProgressResponseBody(body, progressListener)
            return response.newBuilder().body(body).build()
        }
        return response
    }
}
