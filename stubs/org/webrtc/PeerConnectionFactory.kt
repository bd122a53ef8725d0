/*
 * Stand-in for the part of Android's WebRTC library (org.webrtc) that PeerChannel calls. WebRTC's
 * native stack runs on no JVM here, so this one works inside one process: see PeerConnection.
 */
package org.webrtc

class PeerConnectionFactory private constructor() {
    class Builder {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
