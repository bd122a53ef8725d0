/*
 * Checks that the DASH type yields a DASH scheduler, which loads a segment over HTTP and then
 * serves it to a second peer, so the server sees one request.
 */
package com.alravo.core.dash

import com.alravo.core.hls.HlsScheduler
import com.alravo.core.hls.Node
import com.alravo.core.hls.SegmentServer
import com.alravo.core.hls.connect
import com.alravo.core.hls.content
import com.alravo.core.segment.DashSegment
import com.alravo.core.tracking.StreamingType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashSchedulerTest {
    @Test
    fun dashSegmentsLoadOverHttpAndFromAPeer() {
        val http = SegmentServer()
        // A node built without a type stays HLS, so the type argument alone picks the scheduler.
        assertTrue(Node("H", false).scheduler is HlsScheduler)
        val (a, b) = listOf(Node("A", false, type = StreamingType.DASH), Node("B", false, type = StreamingType.DASH))
        assertTrue(a.scheduler is DashScheduler)
        assertEquals(StreamingType.DASH, a.scheduler.getStreamingType())
        // Each load gets a fresh segment object with the same id and URL.
        fun segment() = DashSegment("d-1", 1, 0, http.server.url("/s1.ts").toString())
        val fromHttp = a.load(segment())!!
        assertEquals(DashSegment.DEFAULT_CONTENT_TYPE, fromHttp.contentType)
        connect(a, b)
        val fromPeer = b.load(segment())!!
        assertArrayEquals(content(1), fromPeer.buffer)
        assertEquals(DashSegment.DEFAULT_CONTENT_TYPE, fromPeer.contentType)
        // B took the body from A, so the server saw only A's request.
        assertEquals(1, http.count(1))
        http.server.shutdown()
    }
}
