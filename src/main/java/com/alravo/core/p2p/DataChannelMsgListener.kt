/*
 * Declares the segment-exchange callbacks that a DataChannel makes to its scheduler:
 * announcements, requests, PIECE headers and their acknowledgements, cancels, aborts, not-found
 * replies, download errors and disconnection.
 */
package com.alravo.core.p2p

/**
 * Hears a DataChannel's segment messages; a scheduler.
 */
interface DataChannelMsgListener {
    fun onDataChannelHave(dst: DataChannel, segSn: Long, segId: String, segLevel: Int, reverse: Boolean, fullyReceived: Boolean)

    fun onDataChannelLost(dst: DataChannel, sn: Long, id: String?, level: Int)

    /**
     * With reverse, the requester wants the packets last to first, as a Synthesizer relay made
     * with reverse sends them.
     */
    fun onDataChannelRequest(dst: DataChannel, segId: String?, sn: Long, level: Int, urgent: Boolean, reverse: Boolean)

    fun onDataChannelPiece(dst: DataChannel, msg: DataChannelPieceMsg)

    fun onDataChannelPieceAck(peer: DataChannel, segId: String, size: Int, level: Int)

    fun onDataChannelPieceCancel(dst: DataChannel, segId: String?, sn: Long, level: Int)

    fun onDataChannelPieceAbort(peer: DataChannel, sn: Long, segId: String, level: Int, reason: String?)

    fun onDataChannelPieceNotFound(dst: DataChannel, id: String?, sn: Long, level: Int)

    fun onDataChannelDownloadError(dst: DataChannel, id: String?, sn: Long, level: Int)

    fun onDataChannelDisconnect(peer: DataChannel)
}
