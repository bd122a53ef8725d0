/*
 * An immutable holder for an ICE candidate string, its SDP m-line index and its mid.
 */
package com.alravo.core.p2p

data class ICECandidate(
    val candidate: String,
    val sdpMLineIndex: Int,
    val mid: String
)
