package com.alravo.core.hls

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.PeerChannelPool

/**
 * A DataChannel to a peer of an HLS stream, with the segments the peer announced.
 */
open class HlsDataChannel(
    peerId: String,
    remotePeerId: String,
    initiator: Boolean,
    config: P2pConfig,
    listener: DataChannelListener?,
    pooled: Boolean,
    channelName: String,
    tag: String?,
    channelPool: PeerChannelPool?
) : DataChannel(peerId, remotePeerId, initiator, config, listener, pooled, channelName, tag, channelPool) {
    /** What the peer holds, from its METADATA and HAVE messages; null until addPeer. */
    @Volatile
    var peerStates: SegmentStateMap? = null

    fun hasSegment(sn: Long, level: Int): Boolean = peerStates?.isSet(sn, level) == true

    /** It can take a request now. */
    fun isAvailable(): Boolean = isReady()
}
