package com.alravo.core.segment

import java.nio.ByteBuffer

/**
 * Hears a streamed body in packets, the last with isLast, or the error that ends it.
 */
interface ProgressListener {
    fun update(buffer: ByteBuffer, isLast: Boolean, mimeType: String)

    fun onError(error: String)
}
