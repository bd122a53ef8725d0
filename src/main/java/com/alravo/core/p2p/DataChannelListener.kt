/*
 * Declares what a DataChannel reports to the library's caller: its opening, closing, failure or
 * timeout, its local signals, the peer's METADATA, and peer-list and peer-signal messages.
 */
package com.alravo.core.p2p

import com.alravo.core.tracking.PeerInfo
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Hears a DataChannel's connection and its messages about peers; the library's caller gives it.
 */
interface DataChannelListener {
    fun onDataChannelOpen(dc: DataChannel)

    fun onDataChannelClose(dc: DataChannel, fatal: Boolean)

    fun onDataChannelFail(dc: DataChannel, earlyClosed: Boolean)

    fun onDataChannelTimeout(dc: DataChannel)

    fun onDataChannelSignal(dc: DataChannel, signals: JsonArray)

    /**
     * TwoPeersExample passes metadata, with the channel, to its scheduler's addPeer.
     */
    fun onDataChannelMetaData(dc: DataChannel, metadata: JsonObject)

    fun onDataChannelPeers(dc: DataChannel, peers: List<PeerInfo>)

    fun onDataChannelGetPeers(dc: DataChannel)

    fun onDataChannelPeerSignal(
        dc: DataChannel, action: String, toPeerId: String, fromPeerId: String,
        data: JsonObject?, reason: String?, fatal: Boolean
    )
}
