/*
 * Stand-in for org.webrtc.PeerConnection (see PeerConnectionFactory). No signal is exchanged and no
 * network is used: the data channels of two connections in this process that are created with the
 * same label are joined, and both open, once each has an observer. Each connection gathers one
 * host candidate, on loopback, numbered by the order in which the connections were made.
 */
package org.webrtc

import java.util.concurrent.atomic.AtomicInteger

class PeerConnection internal constructor(config: RTCConfiguration, internal val observer: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String) = apply { this.username = username }

            fun setPassword(password: String) = apply { this.password = password }

            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(url: String) = Builder(listOf(url))
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>)

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)

        fun onIceConnectionChange(newState: IceConnectionState)
    }

    private val channels = ArrayList<DataChannel>()
    private val endpoint = endpoints.incrementAndGet()

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel {
        val channel = DataChannel(label, this)
        synchronized(channels) { channels.add(channel) }
        channel.deliver {
            observer.onIceCandidate(IceCandidate("0", 0, "candidate:$endpoint 1 udp 2122260223 127.0.0.1 $endpoint typ host"))
        }
        return channel
    }

    fun close() {
        synchronized(channels) { channels.toList() }.forEach { it.close() }
    }

    private companion object {
        val endpoints = AtomicInteger()
    }
}
