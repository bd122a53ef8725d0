/*
 * Runs HttpSegmentLoader against a local MockWebServer. The callback wraps each event (failure
 * code, header values, whole payload, or stream with its SegmentBuilder) and puts it on a blocking
 * queue. next() therefore returns events in the order the loader produced them, failing after 5 s.
 * The stream tests read the body through the handed-out InputStream while listeners on the
 * SegmentBuilder see the same bytes in packets.
 */
package com.alravo.core.segment

import java.io.InputStream
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpSegmentLoaderTest {
    /**
     * Started on construction, so each test gets a fresh server, which tearDown shuts down.
     */
    private val server = MockWebServer().apply { start() }
    private val events = LinkedBlockingQueue<Any>()

    private class Failed(val code: Int)
    private class Header(val contentType: String, val length: Long, val total: Long)
    private class Stream(val stream: InputStream, val builder: SegmentBuilder?)

    private val callback = object : SegmentLoaderCallback {
        // The retry flag is not recorded; only the code is checked.
        override fun onFailure(segId: String, code: Int, retry: Boolean) { events.add(Failed(code)) }
        override fun onHeader(contentType: String, contentLength: Long, fileSize: Long) {
            events.add(Header(contentType, contentLength, fileSize))
        }
        override fun onResponse(httpPayload: ByteArray, contentType: String, downloadTime: Long) { events.add(httpPayload) }
        override fun onResponseStream(stream: InputStream, contentType: String, contentLength: Long, builder: SegmentBuilder?) {
            events.add(Stream(stream, builder))
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * poll gives null after 5 s, and !! turns that into a test failure.
     */
    private fun next(): Any = events.poll(5, TimeUnit.SECONDS)!!

    private fun segment(path: String = "/seg1.ts") = HlsSegment("s-1", 1, 0, server.url(path).toString())

    /**
     * Bytes cycle modulo 251, so a reorder or gap shows up in the comparison.
     */
    private fun body(size: Int) = ByteArray(size) { (it % 251).toByte() }

    @Test
    fun loadsWholeSegmentWithHeadersAndDefaultType() {
        val data = body(1000)
        // No Content-Type is set, so the default type is expected. The length is 1000, and the
        // total of 5000 comes from Content-Range.
        server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-999/5000").setBody(Buffer().write(data)))
        HttpSegmentLoader.load(segment(), mapOf("Range" to "bytes=0-999"), callback)
        val header = next() as Header
        assertEquals(HlsSegment.DEFAULT_CONTENT_TYPE, header.contentType)
        assertEquals(1000L, header.length)
        assertEquals(5000L, header.total)
        assertArrayEquals(data, next() as ByteArray)
        // The caller's Range header reaches the server unchanged.
        assertEquals("bytes=0-999", server.takeRequest().getHeader("Range"))
    }

    @Test
    fun failuresAndCancel() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        HttpSegmentLoader.load(segment(), null, callback)
        assertEquals(404, (next() as Failed).code)

        // Binding port 0 and closing at once leaves a port with no listener, so the connect fails
        // and the code is 0.
        val closed = ServerSocket(0).use { it.localPort }
        HttpSegmentLoader.load(HlsSegment("s-2", 2, 0, "http://127.0.0.1:$closed/x.ts"), null, callback)
        assertEquals(0, (next() as Failed).code)

        server.enqueue(MockResponse().setBody("late").setBodyDelay(1, TimeUnit.SECONDS))
        // Cancelled before the delayed body arrives, the load must report nothing within 2 s.
        HttpSegmentLoader.load(segment(), null, callback).cancel()
        assertNull(events.poll(2, TimeUnit.SECONDS))
    }

    private fun streamed(streamProgress: Boolean) {
        val data = body(150000)
        server.enqueue(MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(data)))
        // The header event comes first, then the stream.
        HttpSegmentLoader.load(segment(), null, callback, stream = true, streamProgress = streamProgress)
        assertTrue(next() is Header)
        val stream = next() as Stream
        val builder = stream.builder!!
        val packets = ArrayList<Int>()
        // This listener is added before the body is read, so it gets the packets as they arrive.
        builder.addStreamListener(false, object : StreamListener {
            override val peerId = "p"
            override fun onData(buffer: ByteBuffer, finished: Boolean) { packets.add(buffer.remaining()) }
        })
        // Reading the stream to its end drives the download, and the whole payload is then also
        // handed to onResponse.
        assertArrayEquals(data, stream.stream.use { it.readBytes() })
        assertArrayEquals(data, next() as ByteArray)
        // The 150000 bytes come as two packets of 64000 and a last one of 22000.
        assertEquals(listOf(64000, 64000, 22000), packets)
        assertTrue(builder.finished)
        // A listener added once the body is in is replayed the whole segment.
        val late = Buffer()
        builder.addStreamListener(false, object : StreamListener {
            override val peerId = "q"
            override fun onData(buffer: ByteBuffer, finished: Boolean) { late.write(buffer) }
        })
        assertArrayEquals(data, late.readByteArray())
        // The three packets make three attachments.
        assertEquals(3, builder.piece.attachments)
    }

    @Test
    fun streamModeFillsBuilderInPackets() = streamed(false)

    @Test
    fun streamProgressFeedsTheSameListener() = streamed(true)

    @Test
    fun progressBodyHandsOnTheBytesReadWhenTheSinkHoldsEarlierOnes() {
        val data = body(150000)
        val heard = Buffer()
        val listener = object : ProgressListener {
            override fun update(buffer: ByteBuffer, isLast: Boolean, mimeType: String) { heard.write(buffer) }
            override fun onError(error: String) { events.add(error) }
        }
        // bytes() reads the whole body into one buffer, so each read's sink still holds the earlier bytes.
        assertArrayEquals(data, ProgressResponseBody(data.toResponseBody("video/mp2t".toMediaType()), listener).bytes())
        // The listener gets every byte once and in order, even though each read's sink already
        // holds the earlier ones.
        assertArrayEquals(data, heard.readByteArray())
        // No error was reported.
        assertNull(events.poll())
    }

    @Test
    fun shortStreamedBodyFails() {
        // Content-Length promises 2000 bytes, but only 1000 are sent before the socket closes.
        server.enqueue(MockResponse().setBody(Buffer().write(body(1000))).setHeader("Content-Length", "2000")
            .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END))
        HttpSegmentLoader.load(segment(), null, callback, stream = true)
        assertTrue(next() is Header)
        val stream = next() as Stream
        // The reader's exception is ignored, since the test only checks the callback.
        runCatching { stream.stream.use { it.readBytes() } }
        // The short body is reported as a failure with code 0.
        assertEquals(0, (next() as Failed).code)
    }

    @Test
    fun md5AndSegmentIds() {
        // The standard MD5 of "abc", as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"))
        // Here the id is the given id and the sn joined by a hyphen; neither the url nor the query
        // appears in it.
        assertEquals("abc-12", DefaultHlsSegmentIdGenerator().onSegmentId("abc", 12, "http://h/12.ts", "q=1"))
    }
}
