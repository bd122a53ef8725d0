package com.alravo.core.p2p

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.ByteBuffer

/**
 * Hears a PeerChannel: its local signals, its state and what the other end sends.
 */
interface PeerChannelListener {
    fun onSignal(json: JsonObject)

    fun onSignalBatch(json: JsonArray)

    fun peerChannelDidOpen()

    fun peerChannelDidClose()

    fun peerChannelDidDisconnect()

    fun peerChannelDidFail()

    fun didReceiveBinaryMessage(data: ByteBuffer)

    fun didReceiveJSONMessage(json: JsonObject)
}
