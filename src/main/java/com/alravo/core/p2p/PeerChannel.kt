/*
 * Wraps one WebRTC PeerConnection with a single pre-negotiated data channel and turns its observer
 * callbacks into PeerChannelListener events. Those callbacks arrive on WebRTC's threads, so each
 * event is posted to P2pChannelUtils.mainHandler and handed to whichever listener is set when it
 * runs. Each local ICE candidate is both posted and kept in pendingData, so a listener attached
 * later gets all of them as one batch from setListener. Outgoing messages go through write, which
 * sends a ByteBuffer as binary and anything else as JSON text.
 */
package com.alravo.core.p2p

import com.alravo.core.logger.CoreLogger
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

/**
 * One WebRTC peer connection with one data channel, labelled id. The local signals it gathers are
 * kept in pendingData. Its events reach the listener on the main thread, in the order they came.
 */
class PeerChannel(
    val id: String,
    val initiator: Boolean,
    listener: PeerChannelListener?,
    iceServers: List<IceServer>
) {
    @Volatile
    private var listener: PeerChannelListener? = listener

    @Volatile
    var connected = false
        private set

    /**
     * Nothing here removes entries, so each setListener call re-sends every candidate gathered
     * since the channel was made.
     */
    val pendingData: MutableList<JsonObject> = CopyOnWriteArrayList()

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            val signal = JsonObject()
            signal.addProperty("type", "candidate")
            signal.add("candidate", gson.toJsonTree(ICECandidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid)))
            pendingData.add(signal)
            post { it.onSignal(signal) }
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            // Only DISCONNECTED and FAILED are reported here; opening and closing come from the
            // data channel's state instead.
            when (newState) {
                PeerConnection.IceConnectionState.DISCONNECTED -> post { it.peerChannelDidDisconnect() }
                PeerConnection.IceConnectionState.FAILED -> post { it.peerChannelDidFail() }
                else -> {}
            }
        }
    }

    private val channelObserver = object : org.webrtc.DataChannel.Observer {
        override fun onBufferedAmountChange(previousAmount: Long) {}

        override fun onStateChange() {
            when (dataChannel?.state()) {
                org.webrtc.DataChannel.State.OPEN -> {
                    connected = true
                    post { it.peerChannelDidOpen() }
                }
                org.webrtc.DataChannel.State.CLOSED -> {
                    connected = false
                    post { it.peerChannelDidClose() }
                }
                else -> {}
            }
        }

        override fun onMessage(buffer: org.webrtc.DataChannel.Buffer) {
            // Copies the bytes so that the posted event holds its own array rather than WebRTC's
            // buffer.
            val bytes = ByteArray(buffer.data.remaining())
            buffer.data.get(bytes)
            if (buffer.binary) {
                post { it.didReceiveBinaryMessage(ByteBuffer.wrap(bytes)) }
            } else {
                try {
                    // The text must parse as a JSON object. Malformed text, or any other JSON
                    // value, throws, and the message is logged and dropped.
                    val json = JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
                    post { it.didReceiveJSONMessage(json) }
                } catch (e: Exception) {
                    CoreLogger.error("peerchannel $id bad message: ${e.message}")
                }
            }
        }
    }

    private val peerConnection: PeerConnection = factory.createPeerConnection(
        PeerConnection.RTCConfiguration(iceServers.mapNotNull { server ->
            (server.url ?: server.hostname?.let { "stun:$it:${server.port}" })?.let {
                PeerConnection.IceServer.builder(it).setUsername(server.username ?: "")
                    .setPassword(server.password ?: "").createIceServer()
            }
        }),
        observer
    )!!

    var dataChannel: org.webrtc.DataChannel? = null
        private set

    init {
        // Both ends negotiate the same channel, so neither waits for the other to announce it.
        val init = org.webrtc.DataChannel.Init().apply {
            negotiated = true
            this.id = 0
        }
        // dataChannel is set before the observer is registered, because onStateChange reads the
        // state from that field.
        val channel = peerConnection.createDataChannel(id, init)
        dataChannel = channel
        channel.registerObserver(channelObserver)
    }

    private fun post(event: (PeerChannelListener) -> Unit) {
        // The listener is read when the task runs. Events queued before setListener(null) are
        // therefore dropped, and those queued before a new listener is set go to that new
        // listener.
        P2pChannelUtils.mainHandler.post { listener?.let(event) }
    }

    fun getSignals(): List<JsonObject> = ArrayList(pendingData)

    /**
     * A new listener hears at once, as one batch, the signals gathered before it came.
     */
    fun setListener(listener: PeerChannelListener?) {
        this.listener = listener
        if (pendingData.isNotEmpty()) {
            val batch = JsonArray()
            pendingData.forEach { batch.add(it) }
            post { it.onSignalBatch(batch) }
        }
    }

    fun sendJsonMessage(map: Map<String, Any?>): Boolean = write(map) {}

    /**
     * Sends a ByteBuffer as binary and anything else as JSON text; the callback hears whether it
     * went out.
     */
    fun write(msg: Any, callback: (Boolean) -> Unit): Boolean {
        val buffer = if (msg is ByteBuffer) {
            org.webrtc.DataChannel.Buffer(msg, true)
        } else {
            // A String is sent as is; any other object is serialized by Gson, so mapOf("a" to 1)
            // becomes {"a":1}.
            val text = msg as? String ?: gson.toJson(msg)
            org.webrtc.DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false)
        }
        // The result is false when there is no channel or WebRTC refuses the send, and the
        // callback hears the same result before write returns.
        val ok = dataChannel?.send(buffer) ?: false
        callback(ok)
        return ok
    }

    fun close() {
        connected = false
        dataChannel?.close()
        peerConnection.close()
    }

    private companion object {
        val gson = Gson()
        /**
         * One factory is shared by every PeerChannel and is built when the first channel is
         * created.
         */
        val factory: PeerConnectionFactory by lazy { PeerConnectionFactory.builder().createPeerConnectionFactory() }
    }
}
