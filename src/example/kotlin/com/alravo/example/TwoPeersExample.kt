/*
 * Runs two peers, A and B, against a MockWebServer that serves three generated segments. It then
 * prints where B got each segment and what each statistics listener heard. Each Peer listens to
 * its own data channel and passes opened channels and METADATA on to its scheduler. The test
 * thread is also the main looper's thread, so every wait pumps that looper while loads block on
 * worker threads. Both schedulers must count a peer before A loads, and A loads all three segments
 * before B asks for any.
 */
package com.alravo.example

import android.os.Looper
import com.alravo.core.hls.HlsDataChannel
import com.alravo.core.logger.LogConfig
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PlayerInteractor
import com.alravo.core.p2p.SchedulerFactory
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.SegmentBase
import com.alravo.core.tracking.PeerInfo
import com.alravo.core.tracking.StreamingType
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Two peers load three segments: A over HTTP, then B from A. It runs under Robolectric, whose main
 * looper stands for the app's main thread; this example plays the host app.
 */
@RunWith(RobolectricTestRunner::class)
class TwoPeersExample {
    /** A peer: its scheduler, and the host's part, which hands opened channels and METADATA on. */
    class Peer(val name: String) : DataChannelListener {
        val heard = CopyOnWriteArrayList<String>()
        /**
         * The player always reports 10,000 ms of buffer, so the scheduler never sees an unknown
         * buffer level.
         */
        val config = P2pConfig().apply { playerInteractor = PlayerInteractor { 10_000L } }
        val scheduler = SchedulerFactory.create(StreamingType.HLS, config, object : P2pStatisticsListener {
            override fun onHttpDownloaded(value: Int) { heard.add("HTTP $value KB") }
            override fun onP2pDownloaded(value: Int, bufferLevel: Int) { heard.add("P2P download $value KB") }
            override fun onP2pUploaded(value: Int, level: Int) { heard.add("P2P upload $value KB") }
            override fun onPeers(peers: List<String>) { heard.add("peers $peers") }
        }, false)

        /**
         * The returned channel is not kept. It reaches the scheduler through onDataChannelOpen,
         * because this peer is its listener.
         */
        fun channelTo(other: String, initiator: Boolean) =
            HlsDataChannel(name, other, initiator, config, this, false, "demo", null, null)

        /** Loads on a worker thread, as a player does, while the main looper runs. */
        fun load(segment: SegmentBase): SegmentBase? {
            var result: SegmentBase? = null
            // getNextSegment blocks, so it runs on a worker while this thread pumps the main
            // looper for posted channel events. If the 20 s default limit runs out first, result
            // may still be null.
            val worker = thread { result = scheduler.getNextSegment(segment) }
            runMainLooperWhile { worker.isAlive }
            return result
        }

        override fun onDataChannelOpen(dc: DataChannel) = scheduler.handleChannel(dc)
        override fun onDataChannelMetaData(dc: DataChannel, metadata: JsonObject) = scheduler.addPeer(dc, metadata)
        override fun onDataChannelClose(dc: DataChannel, fatal: Boolean) = scheduler.removePeer(dc)
        override fun onDataChannelFail(dc: DataChannel, earlyClosed: Boolean) = scheduler.removePeer(dc)
        override fun onDataChannelTimeout(dc: DataChannel) = dc.closeChannel()
        override fun onDataChannelSignal(dc: DataChannel, signals: JsonArray) {}
        override fun onDataChannelPeers(dc: DataChannel, peers: List<PeerInfo>) {}
        override fun onDataChannelGetPeers(dc: DataChannel) {}
        override fun onDataChannelPeerSignal(dc: DataChannel, action: String, toPeerId: String, fromPeerId: String, data: JsonObject?, reason: String?, fatal: Boolean) {}
    }

    @Test
    fun run() {
        LogConfig.enabled = false
        // Each body is 150,000 bytes, with byte i equal to i*n mod 251, so each segment differs:
        // byte 200 of segment 2 is 400 mod 251 = 149.
        val bodies = (1..3).associateWith { n -> ByteArray(150_000) { (it * n % 251).toByte() } }
        val served = CopyOnWriteArrayList<String>()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Every request is recorded, and B's loads compare the count before and after to
                // tell HTTP from peer A.
                served.add(request.path!!)
                // The path "/seg2.ts" maps to 2 and body 2; any other path, or a number outside 1
                // to 3, gets a 404.
                val body = bodies[request.path!!.removePrefix("/seg").removeSuffix(".ts").toIntOrNull()]
                    ?: return MockResponse().setResponseCode(404)
                return MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(body))
            }
        }
        server.start()
        fun segment(n: Int) = HlsSegment("seg-$n", n.toLong(), 0, server.url("/seg$n.ts").toString())

        val a = Peer("A")
        val b = Peer("B")
        a.channelTo("B", true)
        b.channelTo("A", false)
        runMainLooperWhile { a.scheduler.getPeerCount() == 0 || b.scheduler.getPeerCount() == 0 }

        for (n in 1..3) a.load(segment(n))
        for (n in 1..3) {
            val before = served.size
            val bytes = b.load(segment(n))?.buffer
            // Any request to the server during B's load, including a Range fill, marks the segment
            // as HTTP.
            val source = if (served.size == before) "peer A" else "HTTP"
            // A null result prints 0 bytes and false, because contentEquals accepts null but body
            // n is never null.
            println("segment $n: B got ${bytes?.size ?: 0} bytes from $source, same as the server's: ${bytes.contentEquals(bodies[n])}")
        }
        // Pumps the main looper for 500 ms more, so statistics callbacks that are posted late
        // still reach heard.
        runMainLooperWhile(500) { true }
        for (peer in listOf(a, b)) println("${peer.name}'s statistics listener heard: ${peer.heard.joinToString("; ")}")
        server.shutdown()
    }

    companion object {
        /** Runs the main looper while the condition holds, for at most ms. */
        fun runMainLooperWhile(ms: Long = 20_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (condition() && System.currentTimeMillis() < end) {
                // Runs the tasks queued on the main looper, and the short sleep lets worker
                // threads progress. The condition is checked first, so a false one returns at
                // once.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(2)
            }
        }
    }
}
