package com.alravo.core.segment

import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.Destroyer
import com.alravo.core.p2p.P2pChannelUtils.CHUNK_SIZE
import java.nio.ByteBuffer

/**
 * Hears a segment's packets as they arrive, on behalf of the peer with peerId.
 */
interface StreamListener {
    val peerId: String

    fun onData(buffer: ByteBuffer, finished: Boolean)
}

/**
 * The buffer of a streamed HTTP body of size bytes: HttpSegmentLoader adds each packet to buffers,
 * hands it to the listeners and sets finished with the last. piece describes the whole segment to a
 * peer, in packets as the body arrives, first packet first.
 */
class SegmentBuilder(sn: Long, level: Int, segId: String, size: Int) : Destroyer {
    val buffers: MutableList<ByteBuffer> = ArrayList()
    val listeners: MutableList<StreamListener> = ArrayList()

    @Volatile
    var finished = false

    val piece = DataChannelPieceMsg(sn, segId, level, size, (size + CHUNK_SIZE - 1) / CHUNK_SIZE, false)

    /**
     * A listener added late is first replayed what is buffered; it hears what follows unless the
     * body has finished. The packets go out first to last, as piece says, whatever reverse asks.
     */
    @Suppress("UNUSED_PARAMETER")
    fun addStreamListener(reverse: Boolean, listener: StreamListener) {
        synchronized(this) {
            synchronized(listeners) {
                buffers.forEachIndexed { i, buffer ->
                    listener.onData(buffer.duplicate(), finished && i == buffers.size - 1)
                }
                if (!finished) listeners.add(listener)
            }
        }
    }

    fun removeStreamListener(peerId: String) {
        synchronized(listeners) { listeners.removeAll { it.peerId == peerId } }
    }

    override fun destroy() {
        synchronized(listeners) { listeners.clear() }
    }
}
