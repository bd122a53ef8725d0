/*
 * Fixtures for the scheduler tests: a mock server with fixed segment bodies that logs requests, a
 * stats recorder, and nodes doing the host's part, so connect() leaves two schedulers peered.
 * rawPeer instead drives one side by hand, so a test sends exact protocol messages and reads the
 * node's replies from a Recorder.
 */
package com.alravo.core.hls

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PlayerInteractor
import com.alravo.core.p2p.Recorder
import com.alravo.core.p2p.SchedulerFactory
import com.alravo.core.p2p.waitUntil
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.SegmentBase
import com.alravo.core.tracking.PeerInfo
import com.alravo.core.tracking.StreamingType
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

const val SIZE = 150000

/**
 * Byte i of segment sn is (7i + 13sn) mod 251, stored as a byte, so byte 1 of segment 1 is 20; any
 * copy, whole or in parts, can be checked against it.
 */
fun content(sn: Long) = ByteArray(SIZE) { ((it * 7 + sn * 13) % 251).toByte() }

/** Serves /sN.ts, with ranges; every other path is missing. Keeps each request's path and range. */
class SegmentServer {
    val requests = CopyOnWriteArrayList<String>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                val range = request.getHeader("Range")
                requests.add(if (range == null) path else "$path $range")
                // Only paths like /s12.ts carry a segment; any other, such as /missing.ts, gets
                // 404.
                val sn = Regex("/s(\\d+).ts").matchEntire(path)?.groupValues?.get(1)?.toLong()
                    ?: return MockResponse().setResponseCode(404)
                val data = content(sn)
                if (range == null) return MockResponse().setBody(Buffer().write(data))
                // For bytes=64000-149999, from is 64000; an end past the body is clipped to SIZE -
                // 1, and the reply is a 206 with Content-Range.
                val (from, asked) = range.removePrefix("bytes=").split("-").map { it.toInt() }
                val to = minOf(asked, SIZE - 1)
                return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/$SIZE")
                    .setBody(Buffer().write(data.copyOfRange(from, to + 1)))
            }
        }
        start()
    }

    /**
     * Ids take the form seg-N, the same form the raw peers use in their requests.
     */
    fun segment(sn: Long, level: Int = 0) = HlsSegment("seg-$sn", sn, level, server.url("/s$sn.ts").toString())

    fun count(sn: Long) = requests.count { it.startsWith("/s$sn.ts") }
}

class Stats : P2pStatisticsListener {
    @Volatile var http = 0
    @Volatile var p2pDown = 0
    @Volatile var p2pUp = 0
    @Volatile var peers: List<String> = emptyList()
    override fun onHttpDownloaded(value: Int) { http += value }
    override fun onP2pDownloaded(value: Int, bufferLevel: Int) { p2pDown += value }
    override fun onP2pUploaded(value: Int, level: Int) { p2pUp += value }
    override fun onPeers(peers: List<String>) { this.peers = peers }
}

/**
 * The player reports 10000 ms buffered; the peer loads rely on it, while a null buffer sends a
 * node to HTTP.
 */
fun config() = P2pConfig().apply { playerInteractor = PlayerInteractor { 10000L } }

/** A peer with its scheduler, doing the host's part: it hands opened channels and metadata on. */
class Node(val name: String, live: Boolean, val config: P2pConfig = config(), type: StreamingType = StreamingType.HLS) :
    DataChannelListener {
    val stats = Stats()
    val scheduler = SchedulerFactory.create(type, config, stats, live)

    /**
     * This node is the channel's listener, so the overrides below hand channels and metadata to
     * its scheduler.
     */
    fun channelTo(other: String, initiator: Boolean) = HlsDataChannel(name, other, initiator, config, this, false, "ch", null, null)

    fun loadAsync(segment: SegmentBase): () -> SegmentBase? {
        var result: SegmentBase? = null
        val done = CountDownLatch(1)
        thread { result = scheduler.getNextSegment(segment); done.countDown() }
        // The load runs on its own thread so the test can act as a peer meanwhile; the returned
        // function waits up to 15000 ms, then gives its result.
        return { waitUntil(15000) { done.count == 0L }; result }
    }

    fun load(segment: SegmentBase) = loadAsync(segment)()

    override fun onDataChannelOpen(dc: DataChannel) = scheduler.handleChannel(dc)
    override fun onDataChannelMetaData(dc: DataChannel, metadata: JsonObject) = scheduler.addPeer(dc, metadata)
    override fun onDataChannelClose(dc: DataChannel, fatal: Boolean) = scheduler.removePeer(dc)
    override fun onDataChannelFail(dc: DataChannel, earlyClosed: Boolean) {}
    override fun onDataChannelTimeout(dc: DataChannel) {}
    override fun onDataChannelSignal(dc: DataChannel, signals: JsonArray) {}
    override fun onDataChannelPeers(dc: DataChannel, peers: List<PeerInfo>) {}
    override fun onDataChannelGetPeers(dc: DataChannel) {}
    override fun onDataChannelPeerSignal(dc: DataChannel, action: String, toPeerId: String, fromPeerId: String, data: JsonObject?, reason: String?, fatal: Boolean) {}
}

fun connect(a: Node, b: Node) {
    a.channelTo(b.name, true)
    b.channelTo(a.name, false)
    // Returns only once each side's stats list the other as a peer.
    waitUntil { a.name in b.stats.peers && b.name in a.stats.peers }
}

/** A peer driven by hand through a bare DataChannel, announcing the segments of field. */
fun rawPeer(name: String, node: Node, field: Map<String, List<Long>> = emptyMap(), rec: Recorder = Recorder()): Pair<DataChannel, Recorder> {
    // The bare channel initiates and reports to rec; node answers with its own side, and both must
    // be open before metadata goes.
    val dc = DataChannel(name, node.name, true, node.config, rec, false, "ch", null, null)
    dc.msgListener = rec
    val mine = node.channelTo(name, false)
    waitUntil { rec.has("open") && mine.opened }
    // field maps a level, as a string, to the sns held: mapOf("0" to listOf(7L)) announces seg-7
    // at level 0.
    dc.sendMetadata(field, true, 0, null, false)
    waitUntil { name in node.stats.peers }
    return dc to rec
}
