/*
 * A mutable holder pairing a from string with an incompletes count that defaults to zero.
 */
package com.alravo.core.p2p

data class DataChannelPieceMsgExt(
    var from: String, var incompletes: Int = 0
)
