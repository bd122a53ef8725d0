package com.alravo.core.p2p

import com.google.gson.JsonObject
import com.alravo.core.segment.SegmentBase
import java.util.concurrent.atomic.AtomicInteger

/**
 * Contract for a scheduler that exchanges segments and playlists with peers and keeps traffic
 * counters; loadSegment and getPlaylistFromPeer may return null.
 */
interface Scheduler {
    val loadingSN: Long
    val streamingType: String
    /**
     * Counters are AtomicInteger so any thread can add to them without locking, and the decre
     * methods subtract from these same counters. As Int values they wrap to negative past
     * 2,147,483,647.
     */
    val p2pDownloaded: AtomicInteger
    val p2pUploaded: AtomicInteger
    val httpDownloaded: AtomicInteger
    val health: com.alravo.core.tracking.a
    val mediaRequests: AtomicInteger

    /** P2P statistics listener. */
    var p2pListener: P2pStatisticsListener?

    /** Destroy scheduler. */
    fun destroy()

    /** Remove value from P2P downloaded data amount counter */
    fun decreP2pDownloadedBy(value: Int)

    /** Remove value from P2P uploaded data amount counter */
    fun decreP2pUploadedBy(value: Int)

    /** Remove value from HTTP downloaded data amount counter */
    fun decreHttpDownloadedBy(value: Int)

    /** Remove value from media requests amount counter */
    fun decreMediaRequestsBy(value: Int)

    /** Get number of connected peers. */
    val peersNum: Int

    /** Get connected peers list. */
    val peers: List<DataChannel>

    /** Request peers. */
    fun requestPeers()

    /** Handshake with a new peer. */
    fun handshakePeer(peer: DataChannel)

    /** Break off a peer. */
    fun breakOffPeer(peer: DataChannel)

    /** Add a successfully connected peer. */
    fun addPeer(peer: DataChannel, metadata: JsonObject)

    /**
     * Load segment from P2P connection.
     */
    fun loadSegment(segment: SegmentBase): SegmentBase?

    /** Get inactive peers. */
    val inactivePeers: List<DataChannel>

    /** Broadcast playlist to P2P network. */
    fun broadcastPlaylist(url: String, data: String, mediaSequence: Long)

    /** Get playlist from peers. */
    fun getPlaylistFromPeer(url: String): com.alravo.core.abs.a?

    /** Timestamp of media loading. */
    val mediaLoadTs: Long
}
