package com.alravo.core.hls

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.P2pChannelUtils
import com.alravo.core.p2p.TargetPeers
import com.alravo.core.segment.SegmentState

/**
 * Picks the peers to load a segment from, in the order of the ranked list given.
 */
object PeerSelector {
    /**
     * The peers that hold the segment exactly as state says (a segId, when given, must match).
     */
    @JvmStatic
    fun filterByState(peers: List<DataChannel>, state: SegmentState, sn: Long, level: Int, segId: String?): MutableList<DataChannel> {
        return peers.filterTo(ArrayList()) { peer ->
            val entry = (peer as HlsDataChannel).peerStates?.get(level)?.get(sn)
            entry != null && entry.state == state && (segId == null || entry.segId == null || entry.segId == segId)
        }
    }

    /**
     * A forward and a reverse source: two peers that hold it whole, else what P2pChannelUtils pairs
     * from the whole and partial holders. A prefetch is paired the same way.
     */
    @JvmStatic
    fun createPair(peers: List<DataChannel>, sn: Long, level: Int, segId: String?, prefetch: Boolean): TargetPeers {
        val complete = filterByState(peers, SegmentState.COMPLETE, sn, level, segId)
        if (complete.size > 1) return TargetPeers(complete[0], complete[1])
        return P2pChannelUtils.createPair(
            complete,
            filterByState(peers, SegmentState.PARTIAL_FORWARD, sn, level, segId),
            filterByState(peers, SegmentState.PARTIAL_REVERSE, sn, level, segId)
        )
    }
}
