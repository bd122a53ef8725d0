/*
 * Exercises DataChannel end to end over the org.webrtc stub, under Robolectric, so the test thread
 * can drive the Android main looper. Recorder turns every lifecycle and message callback into one
 * space-joined line, and each test asserts on prefixes of those lines. pair() builds channels A
 * and B, attaches their recorders as both listener and message listener, and waits until both
 * report open. The tests then send from one side and wait in waitUntil for the matching line on
 * the other.
 */
package com.alravo.core.p2p

import android.os.Looper
import com.alravo.core.tracking.PeerInfo
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Records each event a channel reports, as one line. */
class Recorder : DataChannelListener, DataChannelMsgListener {
    /**
     * Copy-on-write, so the test thread can scan the list with any or count while channel
     * callbacks append to it from other threads.
     */
    val events = CopyOnWriteArrayList<String>()
    val payloads = CopyOnWriteArrayList<Any>()

    /**
     * Null parts print as "null" and other values by toString, so add("ack", "s1", 150000) stores
     * "ack s1 150000".
     */
    private fun add(vararg parts: Any?) = events.add(parts.joinToString(" "))

    /**
     * A prefix match, so "request s1" also matches "request s1 1 0 false false".
     */
    fun has(prefix: String) = events.any { it.startsWith(prefix) }

    override fun onDataChannelOpen(dc: DataChannel) { add("open") }
    override fun onDataChannelClose(dc: DataChannel, fatal: Boolean) { add("close", fatal) }
    override fun onDataChannelFail(dc: DataChannel, earlyClosed: Boolean) { add("fail", earlyClosed) }
    override fun onDataChannelTimeout(dc: DataChannel) { add("timeout") }
    override fun onDataChannelSignal(dc: DataChannel, signals: JsonArray) { add("signal", signals.size()) }
    override fun onDataChannelMetaData(dc: DataChannel, metadata: JsonObject) { add("metadata") }
    /**
     * Only peer ids are kept, and a list of one id prints as "[P1]".
     */
    override fun onDataChannelPeers(dc: DataChannel, peers: List<PeerInfo>) { add("peers", peers.map { it.id }) }
    override fun onDataChannelGetPeers(dc: DataChannel) { add("getPeers") }
    /**
     * data prints through JsonObject.toString, giving {"k":1}, or "null" when absent.
     */
    override fun onDataChannelPeerSignal(dc: DataChannel, action: String, toPeerId: String, fromPeerId: String, data: JsonObject?, reason: String?, fatal: Boolean) {
        add("peerSignal", action, toPeerId, fromPeerId, data, reason, fatal)
    }
    override fun onDataChannelHave(dst: DataChannel, segSn: Long, segId: String, segLevel: Int, reverse: Boolean, fullyReceived: Boolean) {
        add("have", segSn, segId, segLevel, reverse, fullyReceived)
    }
    override fun onDataChannelLost(dst: DataChannel, sn: Long, id: String?, level: Int) { add("lost", sn, id, level) }
    override fun onDataChannelRequest(dst: DataChannel, segId: String?, sn: Long, level: Int, urgent: Boolean, reverse: Boolean) {
        add("request", segId, sn, level, urgent, reverse)
    }
    /**
     * Records sn, total size, attachment count and direction, for example "piece 1 150000 3 false"
     * for a three-part piece.
     */
    override fun onDataChannelPiece(dst: DataChannel, msg: DataChannelPieceMsg) { add("piece", msg.sn, msg.dataSize, msg.attachments, msg.reverse) }
    override fun onDataChannelPieceAck(peer: DataChannel, segId: String, size: Int, level: Int) { add("ack", segId, size) }
    override fun onDataChannelPieceCancel(dst: DataChannel, segId: String?, sn: Long, level: Int) { add("cancel", segId, sn) }
    /**
     * An empty segId leaves two spaces between sn and reason in the line.
     */
    override fun onDataChannelPieceAbort(peer: DataChannel, sn: Long, segId: String, level: Int, reason: String?) { add("abort", sn, segId, reason) }
    override fun onDataChannelPieceNotFound(dst: DataChannel, id: String?, sn: Long, level: Int) { add("notFound", id, sn) }
    override fun onDataChannelDownloadError(dst: DataChannel, id: String?, sn: Long, level: Int) { add("downloadError") }
    override fun onDataChannelDisconnect(peer: DataChannel) { add("disconnect") }
}

@RunWith(RobolectricTestRunner::class)
class DataChannelTest {
    /**
     * JUnit builds a fresh instance for each test, so flags one test sets here do not carry into
     * another; they are set before the channels are built.
     */
    private val config = P2pConfig()
    private val recA = Recorder()
    private val recB = Recorder()

    private fun pair(channelB: String = "ch"): Pair<DataChannel, DataChannel> {
        val a = DataChannel("A", "B", true, config, recA, false, "ch", null, null)
        val b = DataChannel("B", "A", false, config, recB, false, channelB, null, null)
        // The constructor's listener gets lifecycle events and msgListener gets message events;
        // both are the same Recorder, so one list holds them in arrival order.
        a.msgListener = recA
        b.msgListener = recB
        // The stub refuses send until an end is OPEN, so callers get channels that can already
        // carry messages.
        waitUntil { recA.has("open") && recB.has("open") }
        return a to b
    }

    @Test
    fun channelsOpenOnceAndALoneOneTimesOut() {
        pair()
        // Both ends emit signal batches after opening, and open is still recorded exactly once on
        // each.
        waitUntil { recA.has("signal") && recB.has("signal") }
        assertEquals(1, recA.events.count { it == "open" })
        assertEquals(1, recB.events.count { it == "open" })

        val lone = Recorder()
        // No channel ever answers this one, so it never opens and only its timer can fire.
        DataChannel("C", "Z", true, config, lone, false, "ch", null, null)
        // idleFor advances the looper clock. There is no timeout at 14 s and there is one by 15 s,
        // so the limit lies between the two. A, which is paired and under the same clock, never
        // times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertFalse(lone.has("timeout"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(lone.has("timeout"))
        assertFalse(recA.has("timeout"))
    }

    @Test
    fun pieceCrossesForwardAndReverse() {
        val (a, b) = pair()
        // Bytes cycle modulo 253, so parts joined in the wrong order would not match.
        val data = ByteArray(150000) { (it % 253).toByte() }
        for (reverse in listOf(false, true)) {
            val got = arrayOfNulls<ByteArray>(3)
            // place is 1-based; the three parts are stored by place and joined afterwards.
            b.pieceCallback = { buf, place, msg ->
                assertEquals(reverse, msg.reverse)
                got[place - 1] = ByteArray(buf.remaining()).also { buf.get(it) }
            }
            assertTrue(b.sendRequest("s1", 1, 0, true, reverse))
            waitUntil { recA.has("request s1 1 0 true $reverse") }
            // The upload starts a while after the request; the ack speed is timed from the upload.
            Thread.sleep(30)
            a.sendData(data, "s1", 1, 0, reverse, null)
            // Ack lines accumulate across the loop, so the reverse pass expects 2, one for each
            // 150000-byte transfer.
            waitUntil { got.all { it != null } && recA.events.count { it == "ack s1 150000" } == (if (reverse) 2 else 1) }
            assertTrue(recB.has("piece 1 150000 3 $reverse"))
            assertArrayEquals(data, got.reduce { x, y -> x!! + y!! })
            assertTrue(a.ackSpeed >= 0)
        }
        // With both transfers acknowledged, B has nothing outstanding and reports ready.
        assertTrue(b.isReady())
    }

    @Test
    fun requestsQueueWhileDownloadingAndUploadsAreExclusive() {
        val (a, b) = pair()
        // The second request goes out while the first is unanswered, so it waits in B's queue;
        // hence the size of 1.
        b.sendRequest("s1", 1, 0, false, false)
        b.sendRequest("s2", 2, 0, false, false)
        waitUntil { recA.has("request s1") }
        assertEquals(1, b.requestQueue.size)
        // A is uploading s1 now: a request that reaches it before the data goes out is refused.
        b.sendMap(mapOf("event" to "REQUEST", "seg_id" to "s9", "sn" to 9, "level" to 0))
        waitUntil { recB.has("notFound s9 9") }
        // Once s1 is sent, B takes s2 from its queue and sends it.
        a.sendData(ByteArray(1000), "s1", 1, 0, false, null)
        waitUntil { recA.has("request s2") }
        assertTrue(b.requestQueue.isEmpty())
    }

    @Test
    fun eachMessageReachesItsListener() {
        config.isSharePlaylist = true
        val (a, b) = pair()
        b.sendHave(5, "s5", 0, false, true)
        b.sendHave(6, "s6", 1, true, false)
        b.sendLost(5, "s5", 0)
        b.sendMap(mapOf("event" to "PEERS", "peers" to listOf(mapOf("id" to "P1"))))
        b.sendMap(mapOf("event" to "GET_PEERS"))
        b.sendPeerSignal("A", "B", JsonObject().apply { addProperty("k", 1) })
        b.sendPeerReject("A", "B", "busy", true)
        b.sendMap(mapOf("event" to "STATS", "total_conns" to 7))
        b.sendMap(mapOf("event" to "PLAYLIST", "url" to "u", "data" to "#EXTM3U", "seq" to 4))
        b.sendMap(mapOf("event" to "CHOKE"))
        // Waits on the state that STATS, PLAYLIST and CHOKE set, plus a minimum count of recorded
        // lines.
        waitUntil { a.choked && a.playlists.isNotEmpty() && a.peerCount == 7 && recA.events.size >= 7 }
        assertTrue(recA.has("have 5 s5 0 false true"))
        assertTrue(recA.has("have 6 s6 1 true false"))
        assertTrue(recA.has("lost 5 s5 0"))
        assertTrue(recA.has("peers [P1]"))
        assertTrue(recA.has("getPeers"))
        assertTrue(recA.has("peerSignal signal A B {\"k\":1} null false"))
        // A reject carries no data, the reason and the fatal flag, whereas the plain signal above
        // has a null reason and fatal false.
        assertTrue(recA.has("peerSignal reject A B null busy true"))
        // seq, sent as the Int 4, is read back as the Long 4.
        assertEquals(4L, a.playlists["u"]!!.seq)
        // A choked channel is not ready; after UNCHOKE and the close that follows, it is ready
        // again.
        assertFalse(a.isReady())
        b.sendMap(mapOf("event" to "UNCHOKE"))
        // The fatal flag sent with the close reaches A as "close true".
        b.sendClose(true)
        waitUntil { recA.has("close true") }
        assertTrue(a.isReady())
    }

    @Test
    fun pieceControlMessages() {
        val (a, b) = pair()
        // A cancel from the downloader reaches the uploader, which aborts what it still sends.
        b.sendRequest("s1", 1, 0, false, false)
        waitUntil { recA.has("request s1") }
        // The cancel goes from downloader B to uploader A; A records it, and B then records an
        // abort.
        assertTrue(b.sendPieceCancel(1, 0, "s1"))
        waitUntil { recA.has("cancel s1 1") && recB.has("abort") }
        // The abort carries sn -1, an empty segId and the reason "transfer canceled".
        assertTrue(recB.has("abort -1  transfer canceled"))
        // An abort is reported only during a download; a not-found ends the download.
        b.sendMap(mapOf("event" to "PIECE_ABORT", "reason" to "late"))
        b.sendRequest("s2", 2, 0, false, false)
        waitUntil { recA.has("request s2") }
        // A not-found from A ends B's download of s2, so B is ready at the end.
        a.sendPieceNotFound("s2", 2, 0)
        waitUntil { recB.has("notFound s2 2") }
        // The earlier PIECE_ABORT reached A while it was not downloading, so A recorded nothing.
        assertFalse(recA.has("abort"))
        assertTrue(b.isReady())
    }

    @Test
    fun metadataSetsPeerAndAWrongChannelCloses() {
        val (a, b) = pair()
        a.sendMetadata(mapOf("0" to listOf(1)), true, 2, null, false)
        // On A, B's peers value of 3 is stored as a peerCount of 4, and the region map becomes a
        // RegionInfo.
        b.sendMap(mapOf("event" to "METADATA", "channel" to "ch", "platform" to "IOS", "super" to true, "token" to "t",
            "peers" to 3, "region" to mapOf("asn" to "AS1", "country" to "FR"), "mobile" to true))
        waitUntil { recA.has("metadata") && recB.has("metadata") }
        assertEquals("IOS", a.platform)
        assertTrue(a.superPeer)
        assertEquals("t", a.token)
        assertEquals(4, a.peerCount)
        assertEquals(RegionInfo("AS1", "FR"), a.regionInfo)
        assertTrue(a.weight > 0)
        // A's metadata tells B that A's platform is ANDROID.
        assertEquals("ANDROID", b.platform)

        val other = Recorder()
        // C is built for channel "ch" and D for "other", yet the stub still opens them as a pair.
        val c = DataChannel("C", "D", true, config, other, false, "ch", null, null)
        val d = DataChannel("D", "C", false, config, Recorder(), false, "other", null, null)
        waitUntil { other.has("open") }
        c.sendMetadata(JsonObject(), true, 0, null, false)
        // Metadata naming the wrong channel makes D close the pair. C hears a non-fatal close, and
        // D drops its listener.
        waitUntil { other.has("close false") }
        assertNull(d.listener)
        // Two untested channels sort as equals, either way round.
        assertEquals(0, c.compareTo(d))
        assertEquals(0, d.compareTo(c))
    }

    @Test
    fun poolPreflightsChannelsAndHandsThemOn() {
        // Without ICE preflight, a new pool prepares nothing.
        assertFalse(PeerChannelPool(config, 2).hasPendingData())
        config.isICEPreflight = true
        val pool = PeerChannelPool(config, 2)
        // With preflight on, the pool prepares data in the background until hasPendingData turns
        // true.
        waitUntil { pool.hasPendingData() }
        val rec = Recorder()
        // Given the pool as last argument, the channel emits a signal batch whose size starts with
        // 1, since this is a prefix match.
        DataChannel("A", "B", true, config, rec, true, "ch", null, pool)
        waitUntil { rec.has("signal 1") }
    }
}
