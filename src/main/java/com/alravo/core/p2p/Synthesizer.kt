package com.alravo.core.p2p

import com.alravo.core.logger.CoreLogger
import com.alravo.core.logger.LogConfig
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.StreamListener
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call

/**
 * Assembles one segment, in packets of 64000 bytes placed as DataChannel numbers them, from a
 * forward source (first packet on) and a reverse source (last packet back) at once. When every
 * packet is in, the two having met, it hands the whole segment to the listener. When its sources
 * can't finish within the budget that start gives, or are gone, it fetches the packets still
 * missing with one HTTP Range request. While it assembles, it relays what it has to peers that ask.
 *
 * A prefetch synthesizer is made before the player asks for its segment, with no segId and no
 * SegmentInfo: it learns the segId from its sources and hands the segment on once it has the info.
 */
class Synthesizer(
    val speedEstimator: SpeedEstimator,
    private val config: P2pConfig,
    private val sn: Long,
    private val level: Int,
    @Volatile private var segId: String?,
    prefetch: Boolean,
    val listener: SynthesizerListener,
    @Volatile private var info: SegmentInfo?
) : Destroyer {
    /**
     * A relay of the packets to one peer, first to last or, reverse, last to first.
     */
    class Relay(val listener: StreamListener, val reverse: Boolean, var next: Int)

    /** The segment as its sources describe it: its size is known from the first PIECE header. */
    @Volatile
    var segment = DataChannelPieceMsg(sn, segId ?: "", level, 0, 0, false)
        private set

    @Volatile
    var buffers: Array<ByteBuffer?> = arrayOfNulls(0)
        private set

    /** Counted down once every packet is in. */
    val completion = CountDownLatch(1)

    @Volatile
    var destroyed = false
        private set
    @Volatile
    var httpCall: Call? = null
    /** The segment to fetch what is missing from, when the player's own is not known. */
    @Volatile
    var httpSegment: SegmentBase? = null
    /** When the budget that start gave runs out; 0 before start. */
    @Volatile
    var deadline = 0L
        private set
    /** Packets in place from the first on. */
    @Volatile
    var forwardIndex = 0
        private set

    /** Relays to peers, first packet on. */
    val forwardRelays: MutableMap<String, Relay> = ConcurrentHashMap()
    /** Relays to peers, last packet back. */
    val reverseRelays: MutableMap<String, Relay> = ConcurrentHashMap()

    private var reverseCount = 0
    private var received = 0
    private var p2pPackets = 0
    private var p2pBytes = 0
    private var httpBytes = 0
    @Volatile
    private var started = false
    private var filling = false
    private var outputDone = false
    @Volatile
    private var forwardPeer: DataChannel? = null
    @Volatile
    private var reversePeer: DataChannel? = null
    private val callbacks = ConcurrentHashMap<DataChannel, (ByteBuffer, Int, DataChannelPieceMsg) -> Unit>()
    private val deadlineTask = Runnable { if (!isFinished) fillByHttp() }

    init {
        if (LogConfig.isDebug()) CoreLogger.debug("synthesizer $level-$sn prefetch $prefetch")
    }

    val isFinished: Boolean
        get() = completion.count == 0L

    /** It knows the segment's size and can relay what it has. */
    val isReady: Boolean
        get() = !destroyed && segment.attachments > 0

    /** Both source slots are taken. */
    val isFull: Boolean
        get() = hasForwardPeer() && hasReversePeer()

    val isReversePreferred: Boolean
        get() = hasForwardPeer() && !hasReversePeer()

    /** Its sources are fast enough to finish before the deadline. */
    val fastEnough: Boolean
        get() {
            if (!started || isFinished) return false
            val speed = currentSpeed()
            return speed > 0 && speed >= requiredSpeed(deadline - System.currentTimeMillis())
        }

    fun segId(): String? = segId

    fun isStarted() = started

    fun hasForwardPeer() = forwardPeer != null

    fun hasReversePeer() = reversePeer != null

    fun canRequestReverse() = reversePeer == null && !isFinished

    fun hasBuffered() = received > 0

    fun hasForwardPartial() = forwardIndex > 0

    fun hasReversePartial() = reverseCount > 0

    fun receivedCount() = received

    /** The sources still asked for packets. */
    private fun sources() = listOfNotNull(forwardPeer, reversePeer)

    fun pendingCount() = sources().size

    fun hasChannel(channel: DataChannel) = forwardPeer === channel || reversePeer === channel

    fun hasPeer(peerId: String) = forwardPeer?.remotePeerId == peerId || reversePeer?.remotePeerId == peerId

    fun upstreamId(): String = sources().joinToString { it.remotePeerId }

    /** Bytes per ms that its sources send now. */
    fun currentSpeed(): Int = (forwardPeer?.downloadSpeed ?: 0) + (reversePeer?.downloadSpeed ?: 0)

    /** Bytes per ms needed to get what is missing within mils. */
    fun requiredSpeed(mils: Long): Int {
        val missing = segment.dataSize - p2pBytes - httpBytes
        return if (missing <= 0) 0 else (missing / mils.coerceAtLeast(1)).toInt()
    }

    /** The PIECE header for a peer that asks for this segment. */
    fun pieceFor(reverse: Boolean) = segment.copy(reverse = reverse, ext = null)

    fun setSegmentInfo(info: SegmentInfo) {
        this.info = info
        if (segId == null) segId = info.segment.segId
    }

    fun addForwardSource(channel: DataChannel) = addSource(channel, false)

    fun addReverseSource(channel: DataChannel) = addSource(channel, true)

    private fun addSource(channel: DataChannel, reverse: Boolean) {
        synchronized(this) {
            if (reverse) reversePeer = channel else forwardPeer = channel
        }
        val callback: (ByteBuffer, Int, DataChannelPieceMsg) -> Unit = { buffer, place, msg ->
            if (msg.sn == sn && msg.level == level && hasChannel(channel)) addPiece(msg.reverse, place, buffer, true)
        }
        callbacks[channel] = callback
        channel.pieceCallback = callback
    }

    private fun detach(channel: DataChannel) {
        callbacks.remove(channel)?.let { if (channel.pieceCallback === it) channel.pieceCallback = null }
    }

    /**
     * A source's PIECE header gives the segment's size; a source that disagrees with the first is
     * dropped.
     */
    fun onPiece(channel: DataChannel, msg: DataChannelPieceMsg) {
        val agrees = synchronized(this) {
            if (destroyed || !hasChannel(channel)) return
            if (segment.attachments == 0 && (segId == null || segId == msg.segId)) {
                segId = msg.segId
                segment = DataChannelPieceMsg(sn, msg.segId, level, msg.dataSize, msg.attachments, false)
                buffers = arrayOfNulls(msg.attachments)
            }
            msg.segId == segId && msg.dataSize == segment.dataSize
        }
        if (!agrees) {
            CoreLogger.warn("syn $level-$sn piece ${msg.segId} size ${msg.dataSize} not match")
            removeChannel(channel)
        }
    }

    fun onPieceNotFound(channel: DataChannel) = removeChannel(channel)

    /**
     * Detaches a source. With none left it fills the rest over HTTP, once started; a prefetch
     * synthesizer is given up instead.
     */
    fun removeChannel(channel: DataChannel) {
        synchronized(this) {
            if (forwardPeer === channel) forwardPeer = null
            if (reversePeer === channel) reversePeer = null
        }
        detach(channel)
        if (isFinished || destroyed || pendingCount() > 0) return
        when {
            started || httpSegment != null -> fillByHttp()
            hasBuffered() -> listener.onSynthesizerAbort(segment)
            else -> listener.onSynthesizerError(segment, null)
        }
    }

    /**
     * Puts the packet at its place (from 1), unless one is there, and relays it on.
     */
    fun addPiece(reverse: Boolean, place: Int, buffer: ByteBuffer, fromPeer: Boolean) {
        val complete = synchronized(this) {
            val index = place - 1
            if (destroyed || isFinished || index !in buffers.indices || buffers[index] != null) return
            buffers[index] = buffer
            received++
            if (fromPeer) {
                p2pPackets++
                p2pBytes += buffer.remaining()
            } else {
                httpBytes += buffer.remaining()
            }
            while (forwardIndex < buffers.size && buffers[forwardIndex] != null) forwardIndex++
            while (reverseCount < buffers.size && buffers[buffers.size - 1 - reverseCount] != null) reverseCount++
            if (LogConfig.isDebug()) CoreLogger.debug("syn $level-$sn packet $place reverse $reverse from peer $fromPeer")
            forwardRelays.values.forEach { pump(it) }
            reverseRelays.values.forEach { pump(it) }
            if (received == buffers.size) completion.countDown()
            received == buffers.size
        }
        if (complete) {
            // The sources have met: what they would still send is not needed.
            sources().forEach {
                detach(it)
                if (it.remainingPackets > 0) it.sendPieceCancel(sn, level, segment.segId)
            }
            output()
        }
    }

    /**
     * Starts the budget of ms for the sources; with no budget, or no source asked, what is missing
     * is fetched at once.
     */
    fun start(ms: Long, hasPartial: Boolean) {
        synchronized(this) {
            if (destroyed) return
            started = true
            deadline = System.currentTimeMillis() + ms
        }
        P2pChannelUtils.mainHandler.removeCallbacks(deadlineTask)
        if (isFinished || ms <= 0 || !hasPartial && pendingCount() == 0) {
            fillByHttp()
        } else {
            P2pChannelUtils.mainHandler.postDelayed(deadlineTask, ms)
        }
    }

    /**
     * Waits up to ms for every packet; false at once when no source is left to send them.
     */
    fun waitRemain(ms: Long): Boolean {
        if (!isFinished && pendingCount() == 0) return false
        return completion.await(ms, TimeUnit.MILLISECONDS)
    }

    /**
     * Stops waiting for the sources, cancelling them if asked, and fetches what is missing over
     * HTTP; the listener hears of it if notify.
     */
    fun abort(notify: Boolean, cancelSources: Boolean) {
        if (cancelSources) {
            sources().forEach {
                it.sendPieceCancel(sn, level, segment.segId)
                removeChannel(it)
            }
        }
        if (notify) listener.onSynthesizerAbort(segment)
        started = true
        fillByHttp()
    }

    private fun fillByHttp() {
        if (isFinished) {
            output()
            return
        }
        val seg = httpSegment ?: info?.segment
        val callback = synchronized(this) {
            if (destroyed || filling) return
            filling = true
            if (seg == null || segment.attachments == 0) {
                null
            } else {
                val first = forwardIndex * P2pChannelUtils.CHUNK_SIZE
                val end = minOf((buffers.size - reverseCount) * P2pChannelUtils.CHUNK_SIZE, segment.dataSize) - 1
                val lastIndex = AtomicInteger(forwardIndex - 1)
                val range = "bytes=$first-$end"
                range to SynthesizerLoaderCallback(
                    this, seg, requestIds.incrementAndGet(), range, lastIndex, end - first + 1, System.currentTimeMillis()
                )
            }
        }
        if (callback == null) {
            // Nothing tells the size of what is missing: the whole segment is to be loaded instead.
            listener.onSynthesizerError(segment, seg)
            return
        }
        val (range, loaderCallback) = callback
        CoreLogger.info("syn $level-$sn fills $range over http")
        httpCall = HttpSegmentLoader.load(seg!!, (seg.headers ?: emptyMap()) + ("Range" to range), loaderCallback, config.okHttpClient)
    }

    private fun pump(relay: Relay) {
        while (relay.next in buffers.indices) {
            val buffer = buffers[relay.next] ?: return
            val last = if (relay.reverse) relay.next == 0 else relay.next == buffers.size - 1
            relay.listener.onData(buffer.duplicate(), last)
            relay.next += if (relay.reverse) -1 else 1
        }
        (if (relay.reverse) reverseRelays else forwardRelays).remove(relay.listener.peerId, relay)
    }

    /**
     * Relays what it has to the listener's peer, and what comes after, in the order that reverse
     * gives.
     */
    fun addStreamListener(reverse: Boolean, listener: StreamListener) {
        synchronized(this) {
            val relay = Relay(listener, reverse, if (reverse) buffers.size - 1 else 0)
            (if (reverse) reverseRelays else forwardRelays)[listener.peerId] = relay
            pump(relay)
        }
    }

    private fun output() {
        val seg = synchronized(this) {
            if (outputDone || destroyed || !isFinished) return
            val seg = info?.segment ?: httpSegment ?: return
            outputDone = true
            seg
        }
        P2pChannelUtils.mainHandler.removeCallbacks(deadlineTask)
        val data = ByteBuffer.allocate(buffers.sumOf { it!!.remaining() })
        buffers.forEach { data.put(it!!.duplicate()) }
        if (data.capacity() != segment.dataSize) {
            CoreLogger.error("syn $level-$sn assembled ${data.capacity()} of ${segment.dataSize}")
            listener.onSynthesizerError(segment, seg)
            return
        }
        seg.buffer = data.array()
        listener.onSynthesizerOutput(seg, SynthesizerOutput(p2pPackets, httpBytes, p2pBytes))
    }

    override fun destroy() {
        synchronized(this) {
            if (destroyed) return
            destroyed = true
        }
        P2pChannelUtils.mainHandler.removeCallbacks(deadlineTask)
        httpCall?.cancel()
        callbacks.keys.toList().forEach { detach(it) }
        forwardRelays.clear()
        reverseRelays.clear()
    }

    companion object {
        private val requestIds = AtomicLong()

        /**
         * Drops the relay to a peer, which cancelled it.
         */
        @JvmStatic
        fun removeRelay(peerId: String, synthesizer: Synthesizer, relays: MutableMap<String, Relay>) {
            synchronized(synthesizer) { relays.remove(peerId) }
        }
    }
}
