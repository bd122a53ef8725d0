package com.alravo.core.hls

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.segment.StreamListener
import java.nio.ByteBuffer

/**
 * Relays a segment's packets to a peer that asked for it, after its PIECE header (piece).
 */
class PieceStreamListener(private val dst: DataChannel, val piece: DataChannelPieceMsg) : StreamListener {
    override val peerId: String = dst.remotePeerId

    override fun onData(buffer: ByteBuffer, finished: Boolean) {
        dst.queueAndSend(buffer)
        if (finished) dst.onUploadComplete()
    }
}
