/*
 * Stand-in for org.webrtc.IceCandidate (see PeerConnectionFactory): one local candidate.
 */
package org.webrtc

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
