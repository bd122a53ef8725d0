/*
 * Holds one piece message's fields; only ext can be replaced after construction.
 */
package com.alravo.core.p2p

data class DataChannelPieceMsg(
    val sn: Long, val segId: String, val level: Int, val dataSize: Int,
    val attachments: Int, val reverse: Boolean,
    var ext: DataChannelPieceMsgExt? = null,
)
