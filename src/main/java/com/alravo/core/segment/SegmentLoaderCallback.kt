package com.alravo.core.segment

import com.alravo.core.p2p.LoaderCallback
import java.io.InputStream

/**
 * A LoaderCallback for stream mode: the body is handed on as a stream while it arrives, with the
 * builder that buffers it when its length is known.
 */
interface SegmentLoaderCallback : LoaderCallback {
    fun onResponseStream(stream: InputStream, contentType: String, contentLength: Long, builder: SegmentBuilder?)
}
