/*
 * Runs a JSON-event protocol over one PeerChannel, taken from a PeerChannelPool when one is free
 * or else newly built, so that two peers can trade segment pieces. Each incoming JSON message is
 * dispatched on its "event": connection, metadata, peer and signal events go to listener, and
 * segment events (HAVE, PIECE, REQUEST, ACK, abort and so on) go to msgListener. On the
 * downloading side, sendRequest keeps one request in flight and queues the rest. A PIECE header
 * then sets pieceMsg and remainingPackets, each binary packet counts that down, and the last one
 * sends PIECE_ACK and releases the next queued request. On the uploading side, REQUEST sets
 * uploading, and sendData sends the PIECE header and then pushes chunks through queueAndSend,
 * whose drain loop keeps a single write in flight at a time. A 15-second timeout posted in init is
 * cancelled when the channel opens or is closed.
 */
package com.alravo.core.p2p

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.alravo.core.abs.PlaylistEntry
import com.alravo.core.geoip.GeoIpInfo
import com.alravo.core.logger.CoreLogger
import com.alravo.core.logger.DefaultLogger
import com.alravo.core.logger.LogConfig
import com.alravo.core.tracking.PeerInfo
import com.alravo.core.utils.ExceptionUtils
import com.alravo.core.utils.GsonUtils
import com.alravo.core.utils.JsonUtils
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArraySet

/**
 * When channelPool is given, a pooled PeerChannel is tried before a new one is built. initiator
 * fixes both the order inside channelId and whether the METADATA round trip sets an initial
 * weight.
 */
open class DataChannel(
    peerId: String,
    val remotePeerId: String,
    val initiator: Boolean,
    val config: P2pConfig,
    listener: DataChannelListener?,
    val pooled: Boolean,
    val channelName: String,
    tag: String?,
    channelPool: PeerChannelPool?
) : PeerChannelListener, Comparable<DataChannel> {
    /**
     * Both ends build the same id: initiator A with remote B gives "A-B", and B, which is not the
     * initiator and has remote A, also gives "A-B".
     */
    private val channelId: String
    /**
     * Assigned once in init. This object is its listener in both cases: it is set by setListener
     * for a pooled channel and passed to the constructor for a new one.
     */
    private val peerChannel: PeerChannel

    @Volatile
    var listener: DataChannelListener?
    private val pendingSignals: MutableList<JsonObject> = ArrayList()

    /**
     * Once true, onSignal and onSignalBatch stop storing signals but still forward them to the
     * listener.
     */
    @Volatile
    var signalsClosed = false

    @JvmField
    @Volatile
    var opened = false
    /**
     * Stays "unknown" until a METADATA message names ANDROID, IOS or WEB. Any other value leaves
     * it unchanged.
     */
    var platform = "unknown"
    var superPeer = false
    var tag: String?
    var token: String? = null
    var mobile = false
    var mobileNet = false
    /**
     * Derived in METADATA handling as mobile && platform == "WEB".
     */
    @JvmField
    var mobileWeb = false
    /**
     * Keyed by url. It is filled by PLAYLIST events only when config.isSharePlaylist is set, and a
     * later entry for the same url replaces the earlier one.
     */
    val playlists: MutableMap<String, PlaylistEntry> = HashMap()
    /**
     * Header of the piece being downloaded. The initial attachments value of 0 makes
     * didReceiveBinaryMessage drop any data that arrives before a PIECE header.
     */
    @Volatile
    var pieceMsg = DataChannelPieceMsg(-1L, "", 0, 0, 0, false, null)
    @JvmField
    var region: String? = null

    val pendingIds = CopyOnWriteArraySet<String>()

    /**
     * Posted for 15000 ms in init and removed by peerChannelDidOpen and closeChannel. If it runs,
     * the listener gets onDataChannelTimeout.
     */
    val timeoutTask = Runnable { onConnectionTimeout(this) }

    /**
     * A single signal is wrapped in a one-element array, so the listener always receives arrays.
     */
    override fun onSignal(json: JsonObject) {
        if (!signalsClosed && pendingSignals.size < 10) {
            pendingSignals.add(json)
        }
        val l = listener
        if (l != null) {
            val array = JsonArray()
            array.add(json)
            l.onDataChannelSignal(this, array)
        }
    }

    /**
     * The batch is forwarded as received. Each element must be a JSON object, because asJsonObject
     * throws for any other element type.
     */
    override fun onSignalBatch(json: JsonArray) {
        if (!signalsClosed && pendingSignals.size < 10) {
            for (element in json) {
                val obj = element.asJsonObject
                pendingSignals.add(obj)
            }
        }
        val l = listener
        if (l != null) {
            l.onDataChannelSignal(this, json)
        }
    }

    /**
     * The opened check makes onDataChannelOpen fire at most once, even if the peer channel reports
     * open again.
     */
    override fun peerChannelDidOpen() {
        if (LogConfig.isDebug()) CoreLogger.debug("peerchannel opened $channelId")
        pendingSignals.clear()
        P2pChannelUtils.mainHandler.removeCallbacks(timeoutTask)
        if (!opened) {
            listener?.onDataChannelOpen(this)
            opened = true
        }
    }

    /**
     * Exceptions from the listener are logged and not rethrown into the peer channel's callback.
     */
    override fun peerChannelDidClose() {
        if (LogConfig.isDebug()) CoreLogger.debug("peerchannel closed $channelId")
        try {
            listener?.onDataChannelClose(this, false)
        } catch (e: Exception) {
            CoreLogger.error(ExceptionUtils.getStackTrace(e))
        }
    }

    /**
     * Only msgListener is told, and only if the channel had opened.
     */
    override fun peerChannelDidDisconnect() {
        if (LogConfig.isDebug()) CoreLogger.debug("peerchannel disconnected $channelId")
        val l = msgListener
        if (opened && l != null) {
            l.onDataChannelDisconnect(this)
        }
    }

    override fun peerChannelDidFail() {
        if (LogConfig.isDebug()) CoreLogger.debug("peerchannel failed $channelId")
        try {
            // True when the channel failed before ever opening and this side had not closed it
            // with sendClose(false) or closeChannel.
            val earlyClosed = !opened && !closedLocally
            listener?.onDataChannelFail(this, earlyClosed)
        } catch (e: Exception) {
            CoreLogger.error(ExceptionUtils.getStackTrace(e))
        }
    }

    /**
     * Each binary message is one packet of the current piece. It is dropped unless a request is in
     * flight and a PIECE header with a non-zero attachment count has arrived.
     */
    override fun didReceiveBinaryMessage(data: ByteBuffer) {
        if (!downloading) {
            CoreLogger.error("peer $remotePeerId is not downloading, data ignored")
            return
        }
        if (pieceMsg.attachments == 0) {
            CoreLogger.error("peer pieceMsg is not init, data ignored")
            return
        }
        remainingPackets--
        // position of this packet within the piece, counted from the end when sent in reverse order
        val dataSn = when {
            // With attachments 3, forward order gives positions 1, 2, 3 as remainingPackets falls
            // to 2, 1, 0. Reverse order gives 3, 2, 1, which matches sendData sending the chunk
            // list reversed.
            pieceMsg.reverse -> remainingPackets + 1
            else -> pieceMsg.attachments - remainingPackets
        }
        // Rejects positions below 1. For example, a reverse-order packet that arrives after the
        // count reached 0 gives remainingPackets -1 and dataSn 0.
        if (dataSn <= 0) {
            CoreLogger.error("peer dataSn $dataSn, data ignored")
            return
        }
        val isPieceComplete = remainingPackets == 0
        // The lock is needed because += on a volatile field is not atomic. pieceBytes feeds
        // downloadSpeed.
        synchronized(this) { pieceBytes += data.remaining() }
        pieceCallback?.let {
            // The callback gets a new buffer over the whole backing array of data, starting at
            // index 0, rather than data's own position and limit. data must therefore be
            // array-backed.
            val array = ByteBuffer.wrap(data.array())
            it.invoke(array, dataSn, pieceMsg)
        }

        if (isPieceComplete) {
            if (lastRequestTime > 0) {
                val duration = (System.currentTimeMillis() - lastRequestTime).toInt()
                if (duration > 0) {
                    // Weight is bytes per millisecond from request to last packet, smoothed as 0.6
                    // of the old weight plus 0.4 of the new. For example, weight 100 and a
                    // 300000-byte piece in 1500 ms gives weightNow 200 and a new weight of 140. A
                    // zero weight takes weightNow directly, and super peers are pinned at 1.
                    weight = if (superPeer) 1 else {
                        val weightNow = pieceMsg.dataSize / duration
                        if (weight > 0) (weight * 0.6 + weightNow * 0.4).toInt() else weightNow
                    }
                }
            }
            val map: MutableMap<String, Any?> = LinkedHashMap()
            map["event"] = "PIECE_ACK"
            map["seg_id"] = pieceMsg.segId
            map["size"] = pieceMsg.dataSize
            // chokeCount goes out as "miss" only when it is positive.
            if (chokeCount > 0) {
                map["miss"] = chokeCount
            }
            sendMap(map)
            // The timers and byte count are reset before the next request, so downloadSpeed reads
            // 0 until the next PIECE header. downloading stays true when a queued request is sent
            // at once.
            lastRequestTime = 0
            pieceStartTime = 0
            pieceBytes = 0
            if (!sendNextQueued()) {
                synchronized(this) { downloading = false }
            }
        }
    }

    /**
     * Messages are dispatched on their "event" string. Unknown events are only logged.
     */
    override fun didReceiveJSONMessage(json: JsonObject) {
        when (JsonUtils.getString(json, "event")) {
            "HAVE", "HAVE_REVERSE" -> {
                val sn = JsonUtils.getLong(json, "sn")
                val segId = JsonUtils.getString(json, "seg_id")
                val level = JsonUtils.getInt(json, "level")
                val complete = JsonUtils.getBoolean(json, "complete")
                // Both event names share this branch. The name alone decides the reverse flag.
                val reverse = "HAVE_REVERSE" == JsonUtils.getString(json, "event")
                // A missing msgListener drops the message silently. A missing seg_id is logged.
                if (msgListener != null && segId != null) {
                    msgListener?.onDataChannelHave(this, sn, segId, level, reverse, complete)
                } else if (segId == null) {
                    CoreLogger.error("${JsonUtils.getString(json, "event")} segId is null")
                }
            }
            "PIECE" -> {
                // A PIECE header starts the download timer and resets the packet countdown and
                // byte count. Binary packets that follow are matched against this header.
                lastReceiveTime = System.currentTimeMillis()
                pieceStartTime = lastReceiveTime
                val id = JsonUtils.getString(json, "seg_id")
                if (id == null) {
                    CoreLogger.error("DC_PIECE segId == null")
                    return
                }
                val sn = JsonUtils.getLong(json, "sn")
                val level = JsonUtils.getInt(json, "level")
                val size = JsonUtils.getInt(json, "size")
                val reverse = JsonUtils.getBoolean(json, "reverse")
                remainingPackets = JsonUtils.getInt(json, "attachments")
                pieceMsg = DataChannelPieceMsg(
                    sn, id, level, size,
                    remainingPackets, reverse, null
                )
                synchronized(this) { pieceBytes = 0 }
                msgListener?.onDataChannelPiece(this, pieceMsg)
            }
            "PIECE_CANCEL" -> {
                if (LogConfig.isDebug()) CoreLogger.debug("Receive PIECE_CANCEL, send queue ${sendQueue.size}, uploading $uploading")
                // The downloader cancelled its request. msgListener is told first, then this
                // side's upload is aborted, which only happens while uploading or while chunks are
                // still queued.
                val segId = JsonUtils.getString(json, "seg_id") ?: return
                msgListener?.onDataChannelPieceCancel(
                    this, segId, JsonUtils.getLong(json, "sn"), JsonUtils.getInt(json, "level")
                )
                sendPieceAbort("transfer canceled", segId, false)
            }
            "PIECE_ACK" -> {
                // Received by the uploading side. onPieceAck turns it into ackSpeed and a listener
                // callback.
                val segId = JsonUtils.getString(json, "seg_id") ?: return
                val ackSize = JsonUtils.getInt(json, "size")
                val miss = JsonUtils.getInt(json, "miss")
                onPieceAck(segId, ackSize, miss)
            }
            "PIECE_NOT_FOUND" -> {
                if (LogConfig.isDebug()) CoreLogger.debug("Receive DC_PIECE_NOT_FOUND")
                // The request is over, so the next queued request goes out before msgListener
                // hears about the miss.
                if (!sendNextQueued()) {
                    synchronized(this) { downloading = false }
                }
                val segId = JsonUtils.getString(json, "seg_id")
                val sn = JsonUtils.getLong(json, "sn")
                val level = JsonUtils.getInt(json, "level")
                msgListener?.onDataChannelPieceNotFound(this, segId, sn, level)
            }
            "PIECE_ABORT" -> {
                // Acts only while a download is in flight. It reports the fields of the current
                // pieceMsg, not anything carried in the abort message.
                if (downloading) {
                    downloading = false
                    val reason = JsonUtils.getString(json, "reason")
                    msgListener?.onDataChannelPieceAbort(
                        this,
                        pieceMsg.sn, pieceMsg.segId, pieceMsg.level, reason
                    )
                }
            }
            "REQUEST" -> {
                lastReceiveTime = System.currentTimeMillis()
                val urgent = JsonUtils.getBoolean(json, "urgent")
                val segId = JsonUtils.getString(json, "seg_id")
                val sn = JsonUtils.getLong(json, "sn")
                val level = JsonUtils.getInt(json, "level")
                val reverse = JsonUtils.getBoolean(json, "reverse")
                // Only one upload at a time is served. A second request gets PIECE_NOT_FOUND at
                // once, and sendPieceNotFound also clears uploading.
                if (uploading) {
                    CoreLogger.error("$remotePeerId is uploading when receive request")
                    sendPieceNotFound(segId, sn, level)
                } else {
                    // uploading is set before the listener runs, so requests arriving meanwhile
                    // are refused. It is cleared by onUploadComplete, which sendData,
                    // sendPieceNotFound and sendPieceAbort call.
                    uploading = true
                    msgListener?.onDataChannelRequest(
                        this,
                        segId, sn, level, urgent, reverse
                    )
                }
            }
            "LOST" -> {
                val sn = JsonUtils.getLong(json, "sn")
                val segId = JsonUtils.getString(json, "seg_id")
                val level = JsonUtils.getInt(json, "level")
                msgListener?.onDataChannelLost(this, sn, segId, level)
            }
            "METADATA" -> {
                // The initiator's sendMetadata set lastRequestTime, so this measures the round
                // trip. A 50 ms round trip gives an initial weight of 100000 / 50 = 2000.
                if (initiator) {
                    val duration = (System.currentTimeMillis() - lastRequestTime).toInt()
                    if (duration > 0) {
                        weight = 100000 / duration
                        CoreLogger.info("handle Metadata from $remotePeerId initial weight $weight")
                    }
                    lastRequestTime = 0
                }
                val chan = JsonUtils.getString(json, "channel")
                // On a mismatch the channel is closed and the listener never receives the
                // metadata.
                if (chan != channelName) {
                    CoreLogger.error("peer channel $chan not matched!")
                    closeChannel()
                    return
                }
                val region = json.getAsJsonObject("region")
                if (region != null) {
                    regionInfo = RegionInfo(
                        JsonUtils.getString(region, "asn"),
                        JsonUtils.getString(region, "country")
                    )
                }
                val plaf = JsonUtils.getString(json, "platform")
                plaf?.let {
                    when (it) {
                        "ANDROID" -> platform = "ANDROID"
                        "IOS" -> platform = "IOS"
                        "WEB" -> platform = "WEB"
                    }
                }
                mobile = JsonUtils.getBoolean(json, "mobile")
                mobileNet = JsonUtils.getBoolean(json, "mobile_net")
                mobileWeb = mobile && "WEB" == platform
                // A super peer also gets its weight fixed at 1 each time a piece completes.
                if (JsonUtils.getBoolean(json, "super")) {
                    CoreLogger.info("got super peer $remotePeerId")
                    superPeer = true
                    token = JsonUtils.getString(json, "token")
                }
                val version = JsonUtils.getString(json, "version")
                val peers = JsonUtils.getInt(json, "peers")
                // peers is added to the count, which starts at 1: 3 reported peers gives 4. STATS
                // messages later overwrite the count with total_conns.
                if (peers > 0) {
                    peerCount += peers
                    CoreLogger.info("$remotePeerId now has $peerCount peers")
                }
                CoreLogger.info("$remotePeerId platform $platform version $version")
                try {
                    listener?.onDataChannelMetaData(this, json)
                } catch (e: Exception) {
                    CoreLogger.error(ExceptionUtils.getStackTrace(e))
                }
            }
            "PEERS" -> {
                if (LogConfig.isDebug()) CoreLogger.debug("Receive DC_PEERS")
                val peers = JsonUtils.getJsonArray(json, "peers")
                val array: List<PeerInfo> = GsonUtils.parseList(peers, PeerInfo::class.java)
                // The listener is called only with a non-empty list.
                listener?.takeIf { array.isNotEmpty() }?.onDataChannelPeers(this, array)
            }
            "GET_PEERS" -> {
                if (LogConfig.isDebug()) CoreLogger.debug("Receive DC_GET_PEERS")
                listener?.onDataChannelGetPeers(this)
            }
            "CHOKE" -> {
                CoreLogger.info("choke peer $remotePeerId")
                // While choked, isReady returns false.
                choked = true
            }
            "UNCHOKE" -> {
                CoreLogger.info("unchoke peer $remotePeerId")
                choked = false
            }
            "CLOSE" -> {
                if (LogConfig.isDebug()) CoreLogger.debug("Receive DC_CLOSE")
                // The close is reported only while the peer channel is still connected. "fatal" is
                // taken from the message.
                if (peerChannel.connected) {
                    listener?.onDataChannelClose(this, JsonUtils.getBoolean(json, "fatal"))
                }
            }
            "STATS" -> {
                lastStatsTime = System.currentTimeMillis()
                val tPeers = JsonUtils.getInt(json, "total_conns")
                // total_conns replaces peerCount, not adds to it, and only when it is positive and
                // different.
                if (tPeers > 0 && peerCount != tPeers) {
                    peerCount = tPeers
                    CoreLogger.info("$remotePeerId now has $peerCount peers")
                }
                JsonUtils.getInt(json, "level")
            }
            "PEER_SIGNAL" -> {
                val action = JsonUtils.getString(json, "action")
                val toId = JsonUtils.getString(json, "to_peer_id")
                val fromId = JsonUtils.getString(json, "from_peer_id")
                val data = json.getAsJsonObject("data")
                val reason = JsonUtils.getString(json, "reason")
                val fatal = JsonUtils.getBoolean(json, "fatal")
                // Forwarded only when action, to_peer_id and from_peer_id are all present. data
                // and reason may be null.
                if (toId != null && fromId != null && action != null) {
                    listener?.onDataChannelPeerSignal(
                        this,
                        action, toId, fromId, data, reason, fatal
                    )
                }
            }
            "PLAYLIST" -> {
                if (config.isSharePlaylist) {
                    val url = JsonUtils.getString(json, "url")
                    val data = JsonUtils.getString(json, "data")
                    val seq = JsonUtils.getLong(json, "seq")
                    if (url != null && data != null) {
                        playlists[url] = PlaylistEntry(seq, data)
                    }
                }
            }
            else -> {
                CoreLogger.warn("unknown dc event")
                if (LogConfig.isDebug()) (CoreLogger.logger as DefaultLogger).json(json)
            }
        }
    }

    /**
     * CLOSE is sent before the peer channel is closed, so the remote can still receive it.
     * sendClose(false) marks closedLocally, and clearing both listeners stops later callbacks from
     * reaching anyone.
     */
    fun closeChannel() {
        sendClose(false)
        peerChannel.close()
        opened = false
        P2pChannelUtils.mainHandler.removeCallbacks(timeoutTask)
        listener = null
        msgListener = null
    }


    /**
     * Relays a signal for another pair of peers through this channel. It returns false when the
     * channel is not connected.
     */
    fun sendPeerSignal(toPeerId: String, fromPeerId: String, data: JsonObject?): Boolean {
        val map: MutableMap<String, Any?> = LinkedHashMap()
        map["event"] = "PEER_SIGNAL"
        map["action"] = "signal"
        map["to_peer_id"] = toPeerId
        map["from_peer_id"] = fromPeerId
        if (data != null) {
            map["data"] = data
        }
        return sendMap(map)
    }

    fun sendPeerReject(
        toPeerId: String,
        fromPeerId: String,
        reason: String?,
        fatal: Boolean
    ): Boolean {
        val map: MutableMap<String, Any?> = LinkedHashMap()
        map["event"] = "PEER_SIGNAL"
        map["action"] = "reject"
        map["to_peer_id"] = toPeerId
        map["from_peer_id"] = fromPeerId
        map["fatal"] = fatal
        if (reason != null) {
            map["reason"] = reason
        }
        return sendMap(map)
    }

    /**
     * On the initiator this starts the timer that the METADATA reply turns into an initial weight.
     * "mobile" is sent as true unless the config marks a set-top box.
     */
    fun <T> sendMetadata(
        field: T,
        sequential: Boolean,
        peers: Int,
        region: GeoIpInfo?,
        isMobileNet: Boolean
    ): Boolean {
        if (initiator) {
            lastRequestTime = System.currentTimeMillis()
        }
        val mob = !config.isSetTopBox
        val map: MutableMap<String, Any?> = LinkedHashMap()
        map["event"] = "METADATA"
        map["field"] = field
        map["platform"] = "ANDROID"
        map["channel"] = channelName
        map["version"] = "3.8.10"
        map["sequential"] = sequential
        map["peers"] = peers
        map["mobile"] = mob
        map["mobile_net"] = isMobileNet
        region?.let {
            map["region"] = RegionInfo(
                it.asn, it.country
            )
        }
        return sendMap(map)
    }

    /**
     * sendData divides by this to count packets. The receiver counts down that number, so it must
     * equal the number of buffers sent.
     */
    private val maxPieceSize = P2pChannelUtils.CHUNK_SIZE

    /**
     * Refuses unless a REQUEST set uploading. It clears chunks left from an earlier piece, and
     * bytesQueued, before the new header goes out.
     */
    fun sendPiece(pieceMsg: DataChannelPieceMsg): Boolean {
        if (!uploading) {
            return false
        }
        sendQueue.clear()
        bytesQueued = 0
        val map: MutableMap<String, Any?> = LinkedHashMap()
        map["event"] = "PIECE"
        map["attachments"] = pieceMsg.attachments
        map["seg_id"] = pieceMsg.segId
        map["sn"] = pieceMsg.sn
        // As in the other messages, level is included only when sn is not negative.
        if (pieceMsg.sn >= 0) map["level"] = pieceMsg.level
        map["size"] = pieceMsg.dataSize
        map["reverse"] = pieceMsg.reverse
        pieceMsg.ext?.let { map["ext"] = it }
        return sendMap(map)
    }

    /**
     * Returns the number of buffers handed to the queue. The result of each queueAndSend is
     * ignored.
     */
    fun sendBufferList(bufArray: List<ByteBuffer>): Int {
        for (buf in bufArray) {
            queueAndSend(buf)
        }
        return bufArray.size
    }

    fun onUploadComplete() {
        CoreLogger.info("$remotePeerId upload complete")
        uploading = false
    }

    fun sendData(
        buffer: ByteArray,
        segId: String,
        sn: Long,
        level: Int,
        reverse: Boolean,
        msgExt: DataChannelPieceMsgExt?
    ) {
        val len = buffer.size
        // Ceiling division: a length of two chunks plus one byte gives 3 attachments, and exactly
        // two chunks gives 2.
        val attachments = if (len % maxPieceSize == 0)
            len / maxPieceSize else len / maxPieceSize + 1
        val sent = sendPiece(
            DataChannelPieceMsg(
                sn, segId, level, len, attachments, reverse, msgExt
            )
        )
        if (sent) {
            var bufferList = P2pChannelUtils.splitBuffer(buffer)
            // Sending the chunks reversed is what makes the receiver's reverse numbering come out
            // as the original positions.
            if (reverse) bufferList = bufferList.asReversed()
            for (buf in bufferList) {
                queueAndSend(buf)
            }
            // uploading is cleared as soon as the chunks are queued, while they may still be
            // waiting in sendQueue. That is why sendPieceAbort also checks the queue. The upload
            // timer started next is consumed by onPieceAck.
            onUploadComplete()
            uploadStartTime = System.currentTimeMillis()
        }
    }

    fun sendPieceNotFound(segId: String?, sn: Long, level: Int): Boolean {
        // Clears uploading before replying, whichever path calls it.
        onUploadComplete()
        if (LogConfig.isDebug()) CoreLogger.debug("sendPieceNotFound $sn to $remotePeerId")
        val map: MutableMap<String, Any?> = LinkedHashMap()
        map["event"] = "PIECE_NOT_FOUND"
        map["sn"] = sn
        if (sn >= 0) map["level"] = level
        if (segId != null) map["seg_id"] = segId
        return sendMap(map)
    }

    fun sendClose(fatal: Boolean): Boolean {
        // Only a non-fatal close marks closedLocally, which makes a later failure report
        // earlyClosed as false.
        if (!fatal) closedLocally = true
        val map: MutableMap<String, Any?> = LinkedHashMap()
        map["event"] = "CLOSE"
        map["fatal"] = fatal
        return sendMap(map)
    }

    fun sendLost(sn: Long, segId: String, level: Int): Boolean {
        val map: MutableMap<String, Any?> = LinkedHashMap()
        map["event"] = "LOST"
        map["sn"] = sn
        map["seg_id"] = segId
        if (sn >= 0) map["level"] = level
        return sendMap(map)
    }

    fun sendHave(sn: Long, segId: String, level: Int, reverse: Boolean, complete: Boolean): Boolean {
        if (sn >= 0) {
            if (LogConfig.isDebug()) CoreLogger.debug("sendMsgHave $sn to $remotePeerId reverse $reverse complete $complete")
        } else {
            if (LogConfig.isDebug()) CoreLogger.debug("sendMsgHave $segId to $remotePeerId reverse $reverse complete $complete")
        }
        val map: MutableMap<String, Any?> = LinkedHashMap()
        // HAVE_REVERSE carries no "complete" field. Only HAVE does.
        if (reverse) {
            map["event"] = "HAVE_REVERSE"
        } else {
            map["event"] = "HAVE"
            map["complete"] = complete
        }
        map["sn"] = sn
        if (sn >= 0) map["level"] = level
        map["seg_id"] = segId
        return sendMap(map)
    }

    fun sendRequest(
        segId: String?,
        sn: Long,
        level: Int,
        urgent: Boolean,
        reverse: Boolean
    ): Boolean {
        val map: MutableMap<String, Any?> = LinkedHashMap()
        map["event"] = "REQUEST"
        map["sn"] = sn
        if (segId != null) map["seg_id"] = segId
        if (sn >= 0) map["level"] = level
        map["urgent"] = urgent
        map["reverse"] = reverse
        // Only one request is in flight. Further requests are queued and reported as sent, and
        // sendNextQueued sends them when a piece completes or is not found.
        return if (downloading) {
            CoreLogger.info("$remotePeerId add req $segId in queue")
            requestQueue.offer(map)
            true
        } else {
            sendAndStartDownload(map)
        }
    }


    fun sendPieceCancel(sn: Long, level: Int, segId: String): Boolean {
        if (segId == "" || !downloading) return false
        // A current piece with a higher sn than the one asked for is not cancelled. downloading is
        // left unchanged, and zeroing pieceStartTime makes downloadSpeed read 0.
        if (pieceMsg.sn > sn) {
            CoreLogger.warn("cancel download $segId to $remotePeerId not match ${pieceMsg.segId}")
            return false
        }
        CoreLogger.info("cancel download $segId to $remotePeerId remain packets $remainingPackets")
        pieceStartTime = 0
        val map: MutableMap<String, Any?> = LinkedHashMap()
        map["event"] = "PIECE_CANCEL"
        map["seg_id"] = segId
        map["sn"] = sn
        if (sn >= 0) map["level"] = level
        return sendMap(map)
    }

    fun sendPieceAbort(reason: String, segId: String?, manual: Boolean): Boolean {
        // manual forces the abort. Otherwise it happens only while uploading or while chunks are
        // still queued. The queue is cleared before the ack so no more chunks go out.
        if (manual || uploading || sendQueue.isNotEmpty()) {
            onUploadComplete()
            sendQueue.clear()
            if (segId != null) {
                // Runs before bytesQueued is zeroed, because onPieceAck tells msgListener only
                // when bytesQueued is positive.
                onPieceAck(segId, bytesQueued, 0)
            }
            bytesQueued = 0
            val map: MutableMap<String, Any?> = LinkedHashMap()
            map["event"] = "PIECE_ABORT"
            map["reason"] = reason
            return sendMap(map)
        }
        return false
    }

    /**
     * downloading and the request time are set even when sendMap fails and returns false.
     */
    fun sendAndStartDownload(data: Map<String, Any?>): Boolean {
        synchronized(this) {
            downloading = true
        }
        lastRequestTime = System.currentTimeMillis()
        return sendMap(data)
    }

    fun sendNextQueued(): Boolean {
        if (requestQueue.isNotEmpty()) {
            // Exactly one request leaves the queue per call.
            val data = requestQueue.poll()
            CoreLogger.info("get msg from sendReqQueue $data")
            sendAndStartDownload(data)
            return true
        }
        return false
    }

    fun sendMap(data: Map<String, Any?>): Boolean {
        // Returns false and logs a warning when the peer channel is not connected. Nothing is
        // queued for later.
        if (peerChannel.connected) {
            if (LogConfig.isDebug() && data["event"] != "PLAYLIST"
                && data["event"] != "PEER_SIGNAL"
            ) {
                CoreLogger.debug("dc bufferSize ${peerChannel.dataChannel?.bufferedAmount() ?: 0} sendJSON $data to $remotePeerId")
            }
            peerChannel.sendJsonMessage(data)
            return true
        } else {
            CoreLogger.warn("peerChannel $channelId not connected")
        }
        return false
    }

    fun onPieceAck(segId: String, size: Int, miss: Int) {
        if (uploadStartTime != 0L) {
            // uploadStartTime is reset, so the speed is computed at most once per upload, from its
            // start to the ack.
            val duration = ((System.currentTimeMillis() - uploadStartTime).toInt() * 2)
            if (duration != 0) {
                ackSpeed = size / duration
            }
            uploadStartTime = 0
        }
        if (miss > 0) {
            CoreLogger.warn("peer $remotePeerId miss $miss")
        }
        val l = msgListener
        // bytesQueued counts chunks actually taken for writing since the last sendPiece, so an ack
        // with nothing written is not forwarded.
        if (bytesQueued > 0 && l != null) {
            l.onDataChannelPieceAck(this, segId, size, ackSpeed)
        }
    }

    val downloadSpeed: Int
        get() {
            if (pieceStartTime == 0L) return 0
            val duration = (System.currentTimeMillis() - pieceStartTime).toInt()
            if (duration == 0) return 0
            return pieceBytes / duration
        }

    fun chokeIfSlow(urgent: Boolean) {
        val duration = System.currentTimeMillis() - lastRequestTime
        // A call counts when it is urgent or at least a second has passed since the last request.
        // Only the call that brings the count to exactly 4 chokes. The count also goes out as
        // "miss" in PIECE_ACK.
        if (urgent || duration >= 1000) {
            if (++chokeCount == 4) {
                CoreLogger.warn("Choke peer $remotePeerId")
                choked = true
            }
        } else {
            CoreLogger.info("duration $duration no need choke")
        }
    }

    @JvmField
    val createTime: Long = System.currentTimeMillis()
    @JvmField
    var lastReceiveTime: Long = createTime
    @JvmField
    var lastStatsTime: Long = createTime
    @Volatile
    var msgListener: DataChannelMsgListener? = null
    @Volatile
    var uploading: Boolean = false
    @Volatile
    private var downloading: Boolean = false
    @Volatile
    var choked: Boolean = false
    val requestQueue: Queue<Map<String, Any?>> = ConcurrentLinkedQueue()
    @Volatile
    var remainingPackets = 0
    /**
     * Holds the chunks waiting to be written. sending tells whether a drain chain is already
     * running over it.
     */
    @Volatile
    private var sendQueue: Queue<Any> = ConcurrentLinkedQueue()
    @Volatile
    private var sending = false
    /**
     * Sum of remaining bytes of the ByteBuffers taken for writing since the last sendPiece or
     * abort.
     */
    var bytesQueued = 0
    /**
     * Called with the packet buffer, its 1-based position in the piece, and the piece header.
     */
    var pieceCallback: ((ByteBuffer, Int, DataChannelPieceMsg) -> Unit)? = null
    var regionInfo: RegionInfo? = null
    private var chokeCount = 0
    private var lastRequestTime: Long = 0
    private var uploadStartTime: Long = 0
    private var pieceStartTime: Long = 0
    var weight: Int = 0
    var lastCheckTime: Long = 0
    @Synchronized
    fun isReady(): Boolean {
        // A channel is ready only when it is open, has no download in flight, and is not choked.
        return opened && !downloading && !choked
    }

    var ackSpeed: Int = 0
    /**
     * Starts at 1, grows with METADATA "peers", and is replaced by STATS "total_conns".
     */
    var peerCount: Int = 1

    private var closedLocally = false

    @Volatile
    private var pieceBytes = 0

    fun queueAndSend(data: Any): Boolean {
        if (peerChannel.connected) {
            // Only the caller that finds sending false starts draining. Later callers just
            // enqueue, and the running chain picks their data up.
            synchronized(this) {
                sendQueue.offer(data)
                if (sending) return true
                sending = true
            }
            drainSendBuffer()
            return true
        } else {
            CoreLogger.warn("peerChannel $channelId not connected")
        }
        return false
    }

    private fun drainSendBuffer() {
        // The chunk is taken and sending set under the lock that queueAndSend holds, so a chunk
        // queued meanwhile, or a queue cleared by a new piece or an abort, can't leave it wrong.
        val msgToSend = synchronized(this) {
            val next = if (peerChannel.connected) sendQueue.poll() else null
            sending = next != null
            next
        } ?: return
        // Only ByteBuffers count toward bytesQueued.
        if (msgToSend is ByteBuffer) {
            bytesQueued += msgToSend.remaining()
        }
        // The next chunk is taken only from the completion callback after a successful write, so
        // one write is in flight at a time. On failure the chain stops, and chunks left in the
        // queue wait until a later queueAndSend starts it again.
        peerChannel.write(msgToSend) { ok ->
            if (!ok) {
                sending = false
                CoreLogger.error("datachannel send buffer error!")
            } else {
                drainSendBuffer()
            }
        }
    }

    override fun toString(): String {
        return "peerId $remotePeerId weight $weight platform $platform"
    }

    /**
     * A weight of 0 sorts before any weighted channel, two of them as equals, and weighted channels
     * sort by descending weight. Untested peers come first, and a super peer with weight 1 sorts
     * last among weighted ones.
     */
    override fun compareTo(other: DataChannel): Int {
        if (other.weight == 0) return if (weight == 0) 0 else 1
        if (weight == 0) return -1
        // Weights 300 and 100 give 100 - 300 = -200, so the heavier channel sorts first.
        return other.weight - weight
    }

    companion object {
        /**
         * Runs only if neither opening nor closeChannel removed the task within 15 seconds.
         */
        private fun onConnectionTimeout(dc: DataChannel) {
            CoreLogger.warn("dc ${dc.channelId} connection timeout")
            dc.listener?.onDataChannelTimeout(dc)
        }
    }

    init {
        channelId = if (initiator) {
            "$peerId-$remotePeerId"
        } else {
            "$remotePeerId-$peerId"
        }
        // The timeout is posted before the peer channel exists, so it also covers the time spent
        // setting the channel up.
        P2pChannelUtils.mainHandler.postDelayed(timeoutTask, 15000)
        this.listener = listener
        this.tag = tag
        var peerChan: PeerChannel? = null
        // A pooled channel may already carry gathered signals. Its listener is switched to this
        // object so later callbacks arrive here.
        if (channelPool != null) {
            peerChan = channelPool.takeChannel()
            if (peerChan != null) {
                CoreLogger.info("get peer from pool, signal size ${peerChan.getSignals().size}")
                peerChan.setListener(this)
            }
        }
        if (peerChan == null) {
            // A fresh channel is built with the same id and role, using the configured ICE
            // servers.
            peerChan = PeerChannel(channelId, initiator, this, config.iceServers)
        }
        peerChannel = peerChan
    }
}
