/*
 * Runs HLS schedulers end to end against the mock server: plain HTTP loads, loads split over two
 * peers, fallbacks and range fills when a peer fails, relays of partial segments, live and VOD
 * prefetch, playlist sharing, the disk cache and peer lifecycle. Robolectric's main looper runs
 * delayed work only when idleFor advances it, so each test chooses when timed steps such as stall
 * handling and stats rounds happen.
 */
package com.alravo.core.hls

import android.os.Looper
import com.alravo.core.p2p.waitUntil
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.SegmentBase
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.abs.PlaylistEntry
import com.alravo.core.p2p.PlayerInteractor
import com.alravo.core.tracking.TrackerClient
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HlsSchedulerTest {
    private val http = SegmentServer()
    private lateinit var cache: File

    @Before
    fun setUp() {
        cache = Files.createTempDirectory("alravo").toFile()
        TrackerClient.cachePath = cache.path
        // TrackerClient is one global object, so the VOD window that one test narrows is widened
        // again for each test.
        TrackerClient.vodLowerSn = Long.MAX_VALUE
        TrackerClient.vodUpperSn = 0
    }

    @After
    fun tearDown() {
        http.server.shutdown()
        cache.deleteRecursively()
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun loadsOverHttpWithoutPeers() {
        val a = Node("A", false)
        assertArrayEquals(content(1), a.load(http.segment(1))!!.buffer)
        // Stats count whole kilobytes, 150000 / 1024 = 146; the repeat load below must come from
        // the cache, leaving one request.
        waitUntil { a.stats.http == SIZE / 1024 }
        assertArrayEquals(content(1), a.load(http.segment(1))!!.buffer)
        assertEquals(1, http.count(1))
        val missing = HlsSegment("gone", 9, 0, http.server.url("/missing.ts").toString())
        assertEquals(404, a.load(missing)!!.statusCode)
    }

    @Test
    fun loadsFromTwoPeersForwardAndReverse() {
        val (a, c, b) = listOf(Node("A", false), Node("C", false), Node("B", false))
        a.load(http.segment(1))
        c.load(http.segment(1))
        connect(a, b)
        connect(c, b)
        val got = b.load(http.segment(1))!!
        assertArrayEquals(content(1), got.buffer)
        // Only A's and C's own loads reached the server; B took the whole body from the two peers.
        assertEquals(2, http.count(1))
        waitUntil { b.stats.p2pDown == SIZE / 1024 && a.stats.p2pUp > 0 && c.stats.p2pUp > 0 }
        assertEquals(0, b.stats.http)
    }

    private fun settle() {
        val end = System.currentTimeMillis() + 300
        waitUntil { System.currentTimeMillis() > end }
    }

    /**
     * Stores each packet by its place, 1 to 3, as 150000 bytes make three 64000-byte packets.
     */
    private fun collector(dc: DataChannel): Array<ByteArray?> {
        val got = arrayOfNulls<ByteArray>(3)
        dc.pieceCallback = { buf, place, _ -> got[place - 1] = ByteArray(buf.remaining()).also { buf.get(it) } }
        return got
    }

    private fun Array<ByteArray?>.joined() = reduce { x, y -> x!! + y!! }

    /**
     * B asks peer D for the segment; D announces size bytes, sends its first packet and stalls.
     * Gives the load and whether D was asked in reverse.
     */
    private fun stallAfterOnePacket(b: Node, sn: Long, size: Int): Pair<() -> SegmentBase?, Boolean> {
        val (d, rec) = rawPeer("D", b, mapOf("0" to listOf(sn)))
        val result = b.loadAsync(http.segment(sn))
        waitUntil { rec.has("request seg-$sn $sn 0 true") }
        // The request's last flag tells whether B wants the body from the end; the helper follows
        // B's choice.
        val reverse = rec.has("request seg-$sn $sn 0 true true")
        // Rounds up: 150000 bytes make 3 packets, 200000 make 4.
        val packets = (size + 63999) / 64000
        d.sendPiece(DataChannelPieceMsg(sn, "seg-$sn", 0, size, packets, reverse))
        val data = content(sn).copyOf(size)
        // Only one packet: bytes 0 to 63999 forward, or, in reverse, from 128000 to the end, which
        // is 22000 bytes for 150000.
        d.queueAndSend(ByteBuffer.wrap(if (reverse) data.copyOfRange((packets - 1) * 64000, size) else data.copyOf(64000)))
        settle()
        return result to reverse
    }

    @Test
    fun peerMissingTheSegmentFallsBackToHttp() {
        val b = Node("B", false)
        val (d, rec) = rawPeer("D", b, mapOf("0" to listOf(2L)))
        val result = b.loadAsync(http.segment(2))
        waitUntil { rec.has("request seg-2 2 0 true") }
        d.sendPieceNotFound("seg-2", 2, 0)
        assertArrayEquals(content(2), result()!!.buffer)
        assertEquals(listOf("/s2.ts"), http.requests)
    }

    @Test
    fun stalledPeerIsFilledByRangeAndRelayedOn() {
        val b = Node("B", false)
        val (f, recF) = rawPeer("F", b)
        f.sendRequest("seg-99", 99, 0, false, false)
        waitUntil { recF.has("notFound seg-99 99") }

        val (result, reverse) = stallAfterOnePacket(b, 3, SIZE)
        // A peer asking meanwhile is served from the synthesizer, first packet on.
        val relayed = collector(f)
        f.sendRequest("seg-3", 3, 0, false, false)
        waitUntil { recF.has("piece 3 150000 3 false") }
        // Six seconds on the looper let B give up on D and fetch the rest by range.
        idleFor(6)
        assertArrayEquals(content(3), result()!!.buffer)
        waitUntil { relayed.all { it != null } }
        assertArrayEquals(content(3), relayed.joined())
        // Only missing bytes go over HTTP: forward, D sent 0 to 63999, leaving 64000 to 149999; in
        // reverse, it sent 128000 onward, leaving 0 to 127999.
        val range = if (reverse) "bytes=0-127999" else "bytes=64000-149999"
        assertEquals(listOf("/s3.ts $range"), http.requests)
    }

    @Test
    fun liveStreamStillArrivingIsServedToPeers() {
        val a = Node("A", true)
        val (e, rec) = rawPeer("E", a)
        val streamed = a.load(http.segment(5))!!
        // A announces the segment while its body still streams; the final flag turns true once the
        // body ends, as awaited below.
        waitUntil { rec.has("have 5 seg-5 0 false false") }
        val got = collector(e)
        e.sendRequest("seg-5", 5, 0, false, false)
        waitUntil { rec.has("piece 5 150000 3 false") }
        assertArrayEquals(content(5), streamed.stream!!.use { it.readBytes() })
        waitUntil { got.all { it != null } && rec.has("have 5 seg-5 0 false true") }
        assertArrayEquals(content(5), got.joined())
    }

    @Test
    fun livePrefetchServesTheNextSegment() {
        val (a, b) = listOf(Node("A", true), Node("B", true))
        connect(a, b)
        // After B loads 100 and A loads 102, B gets 102 from A before asking, so the server serves
        // 102 once.
        b.load(http.segment(100))!!.stream!!.close()
        a.load(http.segment(102))!!.stream!!.use { it.readBytes() }
        waitUntil { a.stats.p2pUp > 0 }
        assertArrayEquals(content(102), b.load(http.segment(102))!!.buffer)
        assertEquals(1, http.count(102))
    }

    @Test
    fun vodPrefetchLooksAheadWithinTheWindow() {
        // Prefetch looks ahead only up to sn 160: of A's 150, 151 and 161, exactly one segment,
        // 146 KB, is uploaded, and 151 then needs no request.
        TrackerClient.vodLowerSn = 160
        val (a, b) = listOf(Node("A", false), Node("B", false))
        for (sn in listOf(150L, 151L, 161L)) a.load(http.segment(sn))
        b.load(http.segment(1))
        connect(a, b)
        idleFor(20)
        waitUntil { a.stats.p2pUp > 0 }
        settle()
        assertEquals(SIZE / 1024, a.stats.p2pUp)
        assertArrayEquals(content(151), b.load(http.segment(151))!!.buffer)
        assertEquals(1, http.count(151))
    }

    @Test
    fun peersAreForgottenStatedAndStopped() {
        val b = Node("B", false)
        val (d, rec) = rawPeer("D", b, mapOf("0" to listOf(7L)))
        val (e, _) = rawPeer("E", b)
        // LOST withdraws D's announcement of 7, so B never asks D and loads 7 over HTTP.
        d.sendLost(7, "seg-7", 0)
        settle()
        assertArrayEquals(content(7), b.load(http.segment(7))!!.buffer)
        assertTrue(rec.events.none { it.startsWith("request") })

        // Forty seconds bring a stats round to both peers; after E closes and B's scheduler is
        // destroyed, forty more bring none to D.
        val statsAt = d.lastStatsTime
        idleFor(40)
        waitUntil { d.lastStatsTime > statsAt && e.lastStatsTime > statsAt }

        e.sendClose(true)
        waitUntil { b.stats.peers == listOf("D") }
        b.scheduler.destroy()
        val after = d.lastStatsTime
        idleFor(40)
        settle()
        assertEquals(after, d.lastStatsTime)
    }

    @Test
    fun livePlaylistsAreSharedAhead() {
        val b = Node("B", true, config().apply { isSharePlaylist = true })
        val (d, _) = rawPeer("D", b)
        (b.scheduler as HlsScheduler).broadcastPlaylist("u", "#10", 10)
        waitUntil { d.playlists["u"] == PlaylistEntry(10, "#10") }
        val scheduler = b.scheduler as HlsScheduler
        d.sendMap(mapOf("event" to "PLAYLIST", "url" to "u", "data" to "#12", "seq" to 12))
        settle()
        // With D at seq 12, a local seq of 9 finds nothing while 10 finds D's entry, and
        // playlistFromPeer is then set.
        assertNull(HlsScheduler.findPeerPlaylist(scheduler, "u", PlaylistEntry(9, "#9")))
        assertEquals(PlaylistEntry(12, "#12"), HlsScheduler.findPeerPlaylist(scheduler, "u", PlaylistEntry(10, "#10")))
        assertTrue(scheduler.playlistFromPeer)
    }

    @Test
    fun vodDiskCacheKeepsServingAndAnnouncesLoss() {
        // One segment in memory and 225000 bytes on disk: room for one spilled 150000-byte
        // segment, not two.
        val a = Node("A", false, config().apply { memoryCacheCountLimit = 1; diskCacheLimit = SIZE * 3L / 2 })
        val (e, rec) = rawPeer("E", a)
        a.load(http.segment(1))
        a.load(http.segment(2))
        val got = collector(e)
        // Serving seg-1 reads it back from disk into memory, which spills seg-2 to disk.
        e.sendRequest("seg-1", 1, 0, false, false)
        waitUntil { got.all { it != null } }
        assertArrayEquals(content(1), got.joined())
        a.load(http.segment(3))
        // Loading 3 spills 1 to disk; 300000 bytes pass the limit, so the oldest there, 2, is
        // deleted and announced as lost.
        waitUntil { rec.has("lost 2 seg-2 0") }
        assertEquals(1, http.count(1))
    }

    @Test
    fun peerWithWrongSizeEndsInHttpFallback() {
        val b = Node("B", false)
        // D announces 200000 bytes, four packets, for a 150000-byte body; the last request is the
        // plain full path, not a range.
        val (result, _) = stallAfterOnePacket(b, 4, 200000)
        idleFor(6)
        assertArrayEquals(content(4), result()!!.buffer)
        assertEquals("/s4.ts", http.requests.last())
    }

    @Test
    fun unknownBufferLoadsOverHttpDespitePeers() {
        val a = Node("A", false)
        // A player reporting no buffer sends B to HTTP though A holds the segment: two requests,
        // nothing uploaded.
        val b = Node("B", false, config().apply { playerInteractor = PlayerInteractor { null } })
        a.load(http.segment(1))
        connect(a, b)
        assertArrayEquals(content(1), b.load(http.segment(1))!!.buffer)
        assertEquals(2, http.count(1))
        assertEquals(0, a.stats.p2pUp)
    }
}
