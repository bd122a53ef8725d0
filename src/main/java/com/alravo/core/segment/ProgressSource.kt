/*
 * Counts bytes as a response body is read and copies each newly read run into a ByteBufferChain.
 * It hands these bytes to the progress listener in CHUNK_SIZE slices. On close it sends the rest
 * as the last slice, or an error if the count differs from the declared length.
 */
package com.alravo.core.segment

import com.alravo.core.p2p.P2pChannelUtils.CHUNK_SIZE
import com.alravo.core.utils.ByteBufferChain
import java.nio.ByteBuffer
import okio.Buffer
import okio.ForwardingSource
import okio.Source

internal class ProgressSource(
    private val progressBody: ProgressResponseBody,
    source: Source
) : ForwardingSource(source) {
    @Volatile
    var closed = false
    private val totalBytes: Long = progressBody.responseBody.contentLength()
    private var bytesRead = 0L
    private val buffer= ByteBufferChain(192000)

    override fun read(sink: Buffer, byteCount: Long): Long {
        if (byteCount == -1L) {
            progressBody.progressListener.onError("ProgressResponseBody byteCount is $byteCount")
            return 0
        }
        val read = super.read(sink, byteCount)
        // With a declared length of zero, nothing is counted or buffered.
        if (totalBytes == 0L) {
            return read
        }
        if (read <= 0) return read

        bytesRead += read

        val buff = Buffer()
        // New bytes sit at the end of sink: when sink holds 10000 bytes after reading 8192, the
        // copy starts at offset 1808.
        sink.copyTo(buff, sink.size - read, read)
        if(!buffer.append(buff.readByteArray(), read.toInt())) {
            progressBody.progressListener.onError("ProgressResponseBody byteBuffer state is wrong")
            return read
        }

        // hand the cached data to the listener in packets of 64000 bytes
        while(buffer.currentSize() - CHUNK_SIZE > 0) {
            progressBody.progressListener.update(ByteBuffer.wrap(buffer.take(CHUNK_SIZE)),
                false, progressBody.responseBody.contentType().toString())
        }

        return read
    }

    override fun close() {
        super.close()
        // The closed flag lets the final update or error happen only once.
        if (closed) return
        closed = true
        if(bytesRead != totalBytes){
            progressBody.progressListener.onError("ProgressResponseBody totalBytesRead $bytesRead total $totalBytes")
        }else {
            progressBody.progressListener.update(ByteBuffer.wrap(buffer.take(buffer.currentSize())),
            true, progressBody.responseBody.contentType().toString())
        }
    }
}
