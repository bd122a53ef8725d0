/*
 * Picks, for each HLS segment the player asks for, whether to serve it from the local segment
 * cache, assemble it from peers through a Synthesizer, or fetch it over HTTP. getNextSegment then
 * waits on DownloadManager until one of these paths calls complete for that segId. Peer have
 * messages and metadata fill each HlsDataChannel's peerStates and the shared requestMap, which
 * fillPeers reads to start prefetch synthesizers ahead of the playhead. Finished segments are
 * stored in segmentManager, recorded in segmentStates and announced to peers, and incoming peer
 * requests are answered from the cache, an HTTP stream builder or a running synthesizer. The
 * synthesizers and builders maps, keyed by key(sn, level), are the state shared by the load,
 * peer-callback and synthesizer-callback paths.
 */
package com.alravo.core.hls

import com.google.gson.JsonObject
import com.alravo.core.abs.PlaylistEntry
import com.alravo.core.download.DownloadManager
import com.alravo.core.logger.CoreLogger
import com.alravo.core.logger.StatsConfig
import com.alravo.core.p2p.BtScheduler
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.DataChannelPieceMsgExt
import com.alravo.core.p2p.P2pChannelUtils
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.SegmentInfo
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.p2p.SynthesizerOutput
import com.alravo.core.p2p.TargetPeers
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuilder
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.segment.SegmentLoaderCallback
import com.alravo.core.segment.SegmentManager
import com.alravo.core.segment.SegmentState
import com.alravo.core.segment.key
import com.alravo.core.tracking.StreamingType
import com.alravo.core.tracking.TrackerClient
import com.alravo.core.utils.BufferedPredictor
import com.alravo.core.utils.CommonUtils
import com.alravo.core.utils.ExceptionUtils
import com.alravo.core.utils.JsonUtils
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Live and VOD differ throughout: live prefetches just past the playhead and calls fillPeers again
 * from several callbacks, while VOD prefetches inside the lowerSn/upperSn window taken from
 * TrackerClient and sends lost messages to peers on disk eviction.
 */
open class HlsScheduler(config: P2pConfig, listener: P2pStatisticsListener?, live: Boolean) :
    BtScheduler(config, listener, live),
    SynthesizerListener {
    /**
     * Latest playlist entry per URL, written by broadcastPlaylist and by findPeerPlaylist when a
     * newer entry is taken from a peer.
     */
    val playlistCache: MutableMap<String, PlaylistEntry> = HashMap()
    /**
     * Set to true by findPeerPlaylist once a playlist has been adopted from a peer; nothing in
     * this class resets it.
     */
    var playlistFromPeer = false

    /**
     * Per-level record of sn values that some peer has advertised and this node has not completed;
     * getNextSegment and fillPeers only ask peers for an sn found here, and markSegmentComplete,
     * peer removal, lost and not-found events remove entries.
     */
    var requestMap: RequestMap = RequestMap()
    /**
     * This node's own state per (sn, level); an sn that isSet here is treated as already held, so
     * it is neither prefetched nor added to requestMap, and its map is what handleChannel sends to
     * new peers.
     */
    var segmentStates = SegmentStateMap(live)
    /**
     * VOD window bounds from TrackerClient, left at -1 and 0 for live; for VOD, fillPeers jumps to
     * upperSn once loadingSn reaches lowerSn and never prefetches an sn above lowerSn.
     */
    var lowerSn = -1L
    var upperSn = 0L
    /**
     * Last sn evicted from disk, updated in both modes; for VOD, fillPeers stays idle while the
     * playhead is within 30 sn after it.
     */
    var lastDiskRemovedSn = -1L
    /** Outputs of the synthesizers, less those that needed no HTTP, never below zero. */
    private var httpDownloaded = 0
    /**
     * Maps sn to segId for segments held locally, so onDataChannelRequest can resolve requests
     * that carry no segId; it is keyed by sn alone, so different levels at one sn share a slot.
     */
    val snToSegId: MutableMap<Long, String> = ConcurrentHashMap()

    /**
     * bufferLevel is the offset past loadingSn at which fillPeers starts prefetching: 2 for live
     * and 150 for VOD. Concurrency is 1 in both; fillPeers does nothing while it is 0.
     */
    init {
        if (live) {
            setBufferLevel(2)
            setConcurrency(1)
        } else {
            setBufferLevel(150)
            setConcurrency(1)
            lowerSn = TrackerClient.lowerSn()
            upperSn = TrackerClient.upperSn()
        }
    }

    /**
     * Drives a Synthesizer for one segment: reuses the one under sKey, refreshing its SegmentInfo,
     * or creates and registers a new one, attaches the given forward and reverse peers as sources
     * and sends them requests, then starts it with the time budget. With neither an existing
     * synthesizer nor any target peer, the segment goes straight to HTTP.
     */
    private fun loadWithPeers(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        targetPeers: TargetPeers,
        remainLoadTime: Long,
        sKey: String
    ) {
        val forwardPeer = targetPeers.forwardPeer
        val reversePeer = targetPeers.reversePeer
        var syn = synthesizers[sKey] as Synthesizer?
        val info = SegmentInfo(segment, TrackerClient.estimateDelay)
        if (syn == null) {
            if (targetPeers.isEmpty) {
                // no peer available, fall back to http
                loadFromHttp(segment)
                return
            }
            syn = Synthesizer(
                bandwidthTracker,
                config, sn, level, segId,
                TrackerClient.prefetchEnabled,
                this, info
            )
            synthesizers[sKey] = syn
        } else {
            syn.setSegmentInfo(info)
        }
        // Only reachable with an existing synthesizer, since a new one with no peers returned
        // above: after a prefetch timeout with no new peers and less time left than
        // trackerDeadline, the synthesizer is started with a zero budget and no partial sources.
        if (targetPeers.prefetchTimeout && remainLoadTime < trackerDeadline && targetPeers.isEmpty) {
            syn.start(0, false)
            return
        }
        var hasPartial = false
        // New sources are only asked when more than 700 ms remain; with 600 ms left no request is
        // sent and start receives hasPartial false.
        if (remainLoadTime > 700) {
            if (forwardPeer != null) {
                syn.addForwardSource(forwardPeer)
                // The forward request's last flag is false and the reverse request's is true,
                // matching addForwardSource and addReverseSource.
                forwardPeer.sendRequest(segId, sn, level, true, false)
                hasPartial = true
            }
            if (reversePeer != null) {
                syn.addReverseSource(reversePeer)
                reversePeer.sendRequest(segId, sn, level, true, true)
                hasPartial = true
            }
        }
        // A finished synthesizer is started with a zero budget; otherwise it gets the full
        // remainLoadTime.
        syn.start(if (syn.isFinished) 0 else remainLoadTime, hasPartial)
    }

    /**
     * Looks for peers only when the playlist is ready and some peer has advertised this sn at this
     * level; otherwise, or when PeerSelector finds no pair, the segment is fetched over HTTP. A
     * found pair goes through loadWithPeers, which creates a synthesizer if sKey has none.
     */
    private fun loadWithNoPrefetch(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        remainLoadTime: Long,
        sKey: String
    ) {
        CoreLogger.info("loadWithNoPrefetch $level-$sn loadTimeout $remainLoadTime")
        val targets =
            if (isPlaylistReady() && requestMap[level].containsKey(sn)) {
                peers.activeChannels.let { ps ->
                    ps.sort()
                    PeerSelector.createPair(ps, sn, level, segId, false)
                }
            } else {
                TargetPeers(null, null)
            }
        if (targets.isEmpty) {
            // no peer available, fall back to http
            loadFromHttp(segment)
            return
        }
        loadWithPeers(sn, level, segId, segment, targets, remainLoadTime, sKey)
    }

    /**
     * Used when time is short. The segment goes to HTTP unless prefetch is enabled and the
     * synthesizer under sKey belongs to this segId and has already buffered data or a forward
     * partial source; in that case the synthesizer is given the HTTP segment and aborted, and no
     * HTTP request is started here.
     */
    private fun loadWithLowBuffer(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        remainLoadTime: Long,
        sKey: String
    ) {
        CoreLogger.info(
            "loadWithLowBuffer $level-$sn remainLoadTime " +
                "$remainLoadTime prefetchOnly ${config.prefetchOnly}"
        )
        val syn = synthesizers[sKey] as Synthesizer?
        if (!TrackerClient.prefetchEnabled || syn == null || syn.segId() != segId || (
                !syn.hasBuffered() && !syn.hasForwardPartial()
                )
        ) {
            CoreLogger.info("low buffer time, http loadSegment $segId")
            loadFromHttp(segment)
            return
        }
        CoreLogger.info("syn has partial buffer for $segId, terminate it")
        syn.httpSegment = segment
        syn.abort(false, false)
    }

    /**
     * Fetches a segment over HTTP and reports it through DownloadManager.complete for the download
     * getNextSegment waits on. A valid whole body is cached in segmentManager and announced to
     * peers as COMPLETE; a streamed body is handed over at once and announced as PARTIAL_FORWARD,
     * with its SegmentBuilder registered so peers can be served while it downloads.
     */
    private fun loadFromHttp(segment: SegmentBase) {
        val segId = segment.segId
        val sn = segment.sn
        val level = segment.level
        val headers = segment.headers ?: mutableMapOf()
        // A synthesizer under this key with pendingCount 0 is removed before the request; one
        // still waiting on peers is left in place.
        if ((synthesizers[key(sn, level)] as Synthesizer?)?.pendingCount() == 0) {
            CoreLogger.warn("http loading $segId, destroy syn")
            synthesizers.remove(key(sn, level))
        }
        HttpSegmentLoader.load(
            segment, headers,
            object : SegmentLoaderCallback {
                // Failure still calls complete, with statusCode set, so the download obtained in
                // getNextSegment is finished with the error code rather than left pending; the
                // builder for this key is dropped so peers are no longer served from it.
                override fun onFailure(segId: String, code: Int, quicHit: Boolean) {
                    CoreLogger.error("failed to request ts from ${segment.segId}, code $code")
                    builders.remove(key(sn, level))
                    segment.statusCode = code
                    DownloadManager.complete(segId, segment)
                }

                override fun onHeader(contentType: String, contentLength: Long, fileSize: Long) {}

                override fun onResponse(httpPayload: ByteArray, contentType: String, downloadTime: Long) {
                    segment.contentType = contentType
                    // The logged speed is payload bytes divided by downloadTime, e.g. 500000 bytes
                    // over 250 logs 2000; the downloadTime > 0 check avoids dividing by zero.
                    if (StatsConfig.enabled() && downloadTime > 0) {
                        CoreLogger.debug("HTTP loaded $segId time $downloadTime speed ${httpPayload.size / downloadTime}")
                    }
                    val isValidContent = CommonUtils.isValidContent(contentType, httpPayload.size)
                    // May have concurrency, only one can success
                    if (isValidContent) {
                        segment.buffer = httpPayload
                        snToSegId[segment.sn] = segId
                        // Another path may already have stored this segId; the existing entry is
                        // kept and this one is put under lock only when absent.
                        if (!segmentManager.contains(segment.segId)) {
                            synchronized(lock) {
                                segmentManager.put(segId, segment)
                            }
                        }
                    }
                    // When disk caching is disabled, this callback does not complete the download
                    // itself.
                    if (!diskCacheDisabled) {
                        DownloadManager.complete(segId, segment)
                    }
                    // A synthesizer with no pending work for this key is removed once HTTP data
                    // arrives, whether the content is valid or not.
                    val syn = synthesizers[key(sn, level)] as? Synthesizer
                    if (syn?.pendingCount() == 0) {
                        synthesizers.remove(key(sn, level))
                    }
                    // Invalid content may already have been passed to DownloadManager.complete
                    // above, but it is neither announced to peers nor counted.
                    if (!isValidContent) {
                        CoreLogger.error(
                            "loaded segment $segId contentType is $contentType " +
                                "size ${httpPayload.size}"
                        )
                        return
                    }
                    // If this sn and level are already set in segmentStates, by a synthesizer or
                    // an earlier response, the announcement and byte count are skipped so they
                    // happen once.
                    if (segmentStates.isSet(segment.sn, segment.level)) {
                        return
                    }
                    // notifyAllPeers returns early when segmentStates already reports the given
                    // state, so the COMPLETE announcement goes out before markSegmentComplete
                    // records it.
                    notifyAllPeers(segment.sn, segId, segment.level, SegmentState.COMPLETE)
                    markSegmentComplete(segment.sn, segment.level, segId)
                    recordHttpDownloaded(httpPayload.size)
                }

                // Streaming path: the player gets the stream right away, and the SegmentBuilder,
                // if any, is stored under the key so onDataChannelRequest can relay forward pieces
                // until onSegmentAdded or onFailure removes it.
                override fun onResponseStream(
                    stream: InputStream,
                    contentType: String,
                    contentLength: Long,
                    builder: SegmentBuilder?
                ) {
                    segment.stream = stream
                    segment.contentType = contentType
                    segment.contentLength = contentLength
                    DownloadManager.complete(segId, segment)
                    if (builder != null) {
                        builders[key(sn, level)] = builder
                    }
                    if (TrackerClient.broadcastDisabled) {
                        return
                    }
                    notifyAllPeers(segment.sn, segId, segment.level, SegmentState.PARTIAL_FORWARD)
                }
            },
            config.okHttpClient, diskCacheDisabled, null, running
        )
    }

    /**
     * Sends a have message for (sn, level, state) to ready peers. Nothing is sent when
     * notifications are disabled or this node already has that state set. A peer is skipped if it
     * is a source of this segment's synthesizer, already reported the same state to us, is
     * currently uploading, or already got this exact message, tracked by a requestId built from
     * sn, level and state.
     */
    private fun notifyAllPeers(sn: Long, segId: String, level: Int, state: SegmentState) {
        if (TrackerClient.notifyDisabled) {
            return
        }
        if (StatsConfig.enabled()) {
            CoreLogger.debug("notifyAllPeers $sn level $level state $state")
        }
        if (segmentStates.isSet(sn, level, state)) {
            return
        }
        val requestId = "$sn-$level-$state"
        val isComplete = (state == SegmentState.COMPLETE)
        val isReverse = state == SegmentState.PARTIAL_REVERSE
        val syn = synthesizers[key(sn, level)] as Synthesizer?
        for (channel in peers.channels) {
            val dc = channel as HlsDataChannel
            if (syn?.hasChannel(channel) == true || !channel.isReady() ||
                channel.pendingIds.contains(requestId)
            ) {
                continue
            }
            if (dc.peerStates?.contains(sn, level, state) == true) {
                continue
            }
            if (channel.uploading) {
                continue
            }
            channel.sendHave(sn, segId, level, isReverse, isComplete)
            channel.pendingIds.add(requestId)
            // For live streams each channel keeps at most 20 sent ids, removing entries from the
            // front of pendingIds until 20 remain; once an id is dropped, the same have can be
            // sent again.
            if (live && channel.pendingIds.size > 20) { // old have message
                while (channel.pendingIds.size > 20) {
                    channel.pendingIds.remove(channel.pendingIds.first())
                }
            }
        }
    }

    /**
     * Serves a segment already in segmentManager: on the executor it copies the cached buffer into
     * the requested SegmentBase, waits 100 ms, then completes the download, so getNextSegment
     * still returns through its await. If the cached entry is gone or has no buffer, the segment
     * completes with whatever buffer it already had; an interrupted sleep is printed and
     * completion still happens.
     */
    private fun cacheHit(segment: SegmentBase) {
        CoreLogger.info("hit cache ${segment.segId}")
        executor.execute {
            segmentManager.get(segment.segId)?.let {
                if (it.buffer != null) segment.buffer = it.buffer
            }
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            DownloadManager.complete(segment.segId, segment)
        }
    }

    /**
     * Records COMPLETE once; a repeat call returns without touching requestMap. Removing the sn
     * from requestMap keeps fillPeers and loadWithNoPrefetch from asking peers for a segment this
     * node holds.
     */
    private fun markSegmentComplete(sn: Long, level: Int, segId: String) {
        if (segmentStates.contains(sn, level, SegmentState.COMPLETE)) {
            return
        }
        segmentStates.setState(sn, level, segId, SegmentState.COMPLETE)
        requestMap[level].remove(sn)
    }

    /** The content type of a segment whose response gave none. */
    protected open val defaultContentType: String
        get() = HlsSegment.DEFAULT_CONTENT_TYPE

    override fun getStreamingType(): StreamingType {
        return StreamingType.HLS
    }

    /**
     * Entry point for each player request; it waits up to config.downloadTimeout for the segment
     * and returns what await yields, which may be null, or null at once for a duplicate. The
     * download handle is obtained before any loading starts, so a complete call from the cache,
     * HTTP or synthesizer path reaches this await.
     */
    override fun getNextSegment(segment: SegmentBase): SegmentBase? {
        mediaLoadTime = System.currentTimeMillis()
        val segId = segment.segId
        val sn = segment.sn
        val level = segment.level
        val downloader = DownloadManager.obtain(segId)
        val playerBufferedDuration = fetchBufferedDuration()
        // The player-reported buffer is used when positive; at zero or below, BufferedPredictor's
        // estimate replaces it.
        val bufferedDuration =
            if (playerBufferedDuration > 0) playerBufferedDuration else BufferedPredictor
                .getInstance().predictBufferTime()
        CoreLogger.info(
            "load segment bufferTime: $bufferedDuration playerBufferedDuration: " +
                "$playerBufferedDuration"
        )
        loadingSn = segment.sn
        // A second request for the segment currently loading returns null at once, without
        // incrementing requestCounter or replacing currentSegment.
        if (segment.segId == currentSegment?.segId) {
            CoreLogger.warn("duplicateRequest $loadingSn")
            return null
        }
        requestCounter.incrementAndGet()
        currentSegment = segment
        // trackerDeadline is the estimated delay plus 1500 ms, and buffer below it counts as low.
        // Example: estimateDelay 500 gives a deadline of 2000, so 1800 ms of buffer takes the
        // low-buffer path with remainLoadTime 1300.
        trackerDeadline = TrackerClient.estimateDelay + 1500
        val sKey = key(sn, level)
        if (segmentManager.contains(segId)) {
            cacheHit(segment)
        } else {
            var remainLoadTime = bufferedDuration - TrackerClient.estimateDelay
            if (config.prefetchOnly || bufferedDuration < trackerDeadline) {
                if (remainLoadTime > 2500) {
                    remainLoadTime = 2500
                }
                loadWithLowBuffer(sn, level, segId, segment, remainLoadTime, sKey)
            } else {
                // The normal path clamps the budget between 3800 and dcDownloadTimeout, the cap
                // checked first. With estimateDelay 500 and 3000 ms buffered, remainLoadTime 2500
                // is raised to 3800 if dcDownloadTimeout is at least 2500; with 20000 buffered,
                // 19500 is cut to dcDownloadTimeout if that is smaller.
                if (remainLoadTime > config.dcDownloadTimeout) {
                    remainLoadTime = config.dcDownloadTimeout
                } else {
                    if (remainLoadTime < 3800) {
                        remainLoadTime = 3800
                    }
                }
                // A synthesizer already under sKey means a prefetch from fillPeers or an earlier
                // load exists for this segment.
                if (synthesizers.contains(sKey)) {
                    CoreLogger.info("loadWithPrefetch $level-$sn remainLoadTime $remainLoadTime")
                    // If the entry is gone by the time it is read, the segment loads as if no
                    // prefetch existed.
                    val syn = synthesizers[sKey] as Synthesizer?
                    if (syn == null) {
                        loadWithNoPrefetch(sn, level, segId, segment, remainLoadTime, sKey)
                    } else {
                        var targetPeers = TargetPeers(null, null)
                        val syncSegId = syn.segId()
                        // A synthesizer started for a different segId at this key is discarded; a
                        // null segId, as fillPeers prefetches have, counts as a match.
                        if (syncSegId != null && syncSegId != segId) {
                            CoreLogger.warn("syn segId $syncSegId not match $segId")
                            synthesizers.remove(sKey)
                            loadWithNoPrefetch(sn, level, segId, segment, remainLoadTime, sKey)
                        } else if (syn.waitRemain(remainLoadTime)) {
                            // waitRemain succeeded, so loadWithPeers is called with no new peers
                            // and the existing synthesizer is restarted with its current sources.
                            CoreLogger.info("prefetch $sn wait for remain")
                            loadWithPeers(sn, level, segId, segment, targetPeers, remainLoadTime, sKey)
                        } else {
                            CoreLogger.warn("syn prefetch timeout at $sn")
                            // The prefetch timed out; prefetchTimeout lets loadWithPeers start the
                            // synthesizer with a zero budget if no peers are found and less than
                            // trackerDeadline remains.
                            targetPeers.prefetchTimeout = true
                            // A full synthesizer gets no new sources and takes the low-buffer
                            // route.
                            if (syn.isFull) {
                                CoreLogger.warn("syn is full")
                                loadWithLowBuffer(sn, level, segId, segment, remainLoadTime, sKey)
                            } else {
                                // Peers are ranked, then split into those advertising this segment
                                // as COMPLETE, PARTIAL_FORWARD and PARTIAL_REVERSE.
                                val rank = peers.activeChannels
                                rank.sort()
                                var derived = false
                                val available = PeerSelector.filterByState(
                                    rank,
                                    SegmentState.COMPLETE, sn, level,
                                    segId
                                )
                                val forward = PeerSelector.filterByState(
                                    rank,
                                    SegmentState.PARTIAL_FORWARD,
                                    sn,
                                    level,
                                    segId
                                )
                                val reverse = PeerSelector.filterByState(
                                    rank,
                                    SegmentState.PARTIAL_REVERSE,
                                    sn,
                                    level,
                                    segId
                                )
                                // A new source must match the direction already in progress: with
                                // a forward partial, the first complete-or-forward peer becomes
                                // the forward source; with a reverse partial, the first
                                // complete-or-reverse peer the reverse source. With neither, the
                                // first complete peer is used in the synthesizer's preferred
                                // direction or, if none is complete, P2pChannelUtils.createPair
                                // builds a pair from the partial lists.
                                if (syn.hasForwardPartial()) {
                                    available.addAll(forward)
                                    if (available.isNotEmpty()) {
                                        targetPeers.forwardPeer = available.first()
                                        derived = true
                                    }
                                } else if (syn.hasReversePartial()) {
                                    available.addAll(reverse)
                                    if (available.isNotEmpty()) {
                                        targetPeers.reversePeer = available.first()
                                        derived = true
                                    }
                                } else {
                                    if (available.isEmpty()) {
                                        targetPeers = P2pChannelUtils.createPair(available, forward, reverse)
                                        derived = !targetPeers.isEmpty
                                    } else {
                                        if (syn.isReversePreferred) {
                                            targetPeers.reversePeer = available.first()
                                        } else {
                                            targetPeers.forwardPeer = available.first()
                                        }
                                        derived = true
                                    }
                                }
                                // Peers are used if any were found or, with none, if prefetch is
                                // enabled and the budget exceeds trackerDeadline; otherwise the
                                // low-buffer path chooses between abort and HTTP.
                                if (derived ||
                                    TrackerClient.prefetchEnabled &&
                                    remainLoadTime > trackerDeadline
                                ) {
                                    loadWithPeers(
                                        sn,
                                        level,
                                        segId,
                                        segment,
                                        targetPeers,
                                        remainLoadTime,
                                        sKey
                                    )
                                } else {
                                    loadWithLowBuffer(sn, level, segId, segment, remainLoadTime, sKey)
                                }
                            }
                        }
                    }
                } else {
                    loadWithNoPrefetch(sn, level, segId, segment, remainLoadTime, sKey)
                }
            }
        }
        val ret = downloader.await(config.downloadTimeout)
        if (ret != null) {
            CoreLogger.info("load segment ret sn $sn size ${ret.bufLength}")
        } else {
            CoreLogger.warn("load segment $sn ret is null")
        }
        // Clearing currentSegment lets a later request for the same segId through the duplicate
        // check.
        currentSegment = null
        // An empty content type is replaced with the stream type's default before the segment is
        // returned.
        if (ret != null && ret.contentType == "") {
            ret.contentType = defaultContentType
        }
        return ret
    }

    override fun destroy() {
        super.destroy()
        CoreLogger.info("destroy HlsScheduler")
    }

    /**
     * Starts prefetch synthesizers for upcoming sn at the default level, sending at most 2 (live)
     * or 3 (VOD) piece requests per call and examining at most maxPrefetchCount sn. It returns
     * without change when more than 9 synthesizers exist, nothing is loading or advertised, no
     * peer is active, or, for VOD, just after a nearby disk eviction or with segmentManager full
     * at or past lowerSn. The number of requests sent goes into prefetchRequestCount.
     */
    @Synchronized
    override fun fillPeers() {
        if (synthesizers.items.size > 5) {
            CoreLogger.warn("requestingMap size ${synthesizers.items.size}")
            if (synthesizers.items.size > 9) {
                return
            }
        }
        val level = TrackerClient.defaultLevel
        // loadingSn is set by getNextSegment; while it is 0 nothing is prefetched.
        if (concurrency == 0 || loadingSn == 0L || requestMap[level].size == 0) {
            return
        }
        // Example: with the last disk eviction at sn 480 and the playhead at 500, 20 ≤ 30 so VOD
        // prefetching waits; at playhead 511 it resumes.
        if (!live && lastDiskRemovedSn > 0 && loadingSn - lastDiskRemovedSn <= 30) {
            return
        }
        if (StatsConfig.enabled()) {
            CoreLogger.debug("-------check peers--------")
        }
        var list = peers.activeChannels
        list.sort()
        if (list.size == 0) {
            return
        }
        var index = 0
        val maxRequests = if (live) 2 else 3
        // The starting sn is playhead plus bufferLevel. A live stream at sn 100 starts at 102, and
        // the loop bound of loadingSn + 2 means only sn 102 is tried.
        var sn = loadingSn + bufferLevel
        // VOD at or past lowerSn starts from upperSn instead of the playhead offset, unless
        // segmentManager is full, which stops prefetching.
        if (!live && loadingSn >= lowerSn) {
            if (segmentManager.isFull) {
                return
            }
            sn = upperSn
        }
        // prefetchOnly moves the first candidate one sn further.
        if (config.prefetchOnly) {
            sn += 1
        }
        var queued = 0
        // The loop ends after maxRequests requests or maxPrefetchCount examined sn; VOD stops past
        // lowerSn and live past loadingSn + 2. An sn already set locally is skipped without
        // counting against maxPrefetchCount.
        while (queued < maxRequests &&
            index < maxPrefetchCount &&
            (live || sn <= lowerSn) &&
            (!live || sn <= loadingSn + 2)
        ) {
            if (segmentStates.isSet(sn, level)) {
                sn++
                continue
            }
            val sKey = key(sn, level)
            // Only an sn that a peer has advertised and that has no synthesizer yet gets one;
            // others just advance.
            if (requestMap[level].containsKey(sn) && !synthesizers.contains(sKey)) {
                val targets =
                    if (live) {
                        PeerSelector.createPair(list, sn, level, null, true)
                    } else {
                        val targetPeers = TargetPeers(null, null)
                        // VOD picks the first ranked channel that has the segment with a known
                        // state: a COMPLETE copy is requested forward or reverse at random with
                        // about even odds, a reverse partial in reverse, and any other state
                        // forward.
                        for (channel in list) {
                            val dc = channel as HlsDataChannel
                            if (!dc.hasSegment(sn, level)) {
                                continue
                            }
                            val p = dc.peerStates?.get(level)?.get(sn)?.state ?: continue
                            if (p == SegmentState.COMPLETE) {
                                if (Math.random() > 0.5) {
                                    targetPeers.reversePeer = channel
                                } else {
                                    targetPeers.forwardPeer = channel
                                }
                            } else if (p == SegmentState.PARTIAL_REVERSE) {
                                targetPeers.reversePeer = channel
                            } else {
                                targetPeers.forwardPeer = channel
                            }
                            break
                        }
                        targetPeers
                    }
                if (!targets.isEmpty) {
                    // The prefetch synthesizer has no segId and no SegmentInfo; if the player
                    // later requests this sn, getNextSegment accepts it by key and loadWithPeers
                    // fills in the info.
                    val syn =
                        Synthesizer(
                            bandwidthTracker,
                            config, sn, level,
                            null, TrackerClient.prefetchEnabled, this, null
                        )
                    synthesizers[sKey] = syn
                    for ((sourceIndex, source) in listOf(
                        targets.forwardPeer,
                        targets.reversePeer
                    ).withIndex()) {
                        // Every request sent counts against maxRequests, so a forward-and-reverse
                        // pair uses two of the 2 (live) or 3 (VOD) slots.
                        if (source != null && queued < maxRequests) {
                            queued++
                            val isReversed = sourceIndex == 1
                            if (isReversed) {
                                syn.addReverseSource(source)
                            } else {
                                syn.addForwardSource(source)
                            }
                            CoreLogger.info("request prefetch $level-$sn from peer ${source.remotePeerId}")
                            source.sendRequest(null, sn, level, false, isReversed)
                        }
                    }
                    // The ranked list is rebuilt after each new synthesizer, and an empty list
                    // ends the loop.
                    list = peers.activeChannels
                    list.sort()
                }
            }
            index++
            sn++
            if (list.size == 0) {
                break
            }
        }
        prefetchRequestCount = queued
    }

    /**
     * Each new channel receives this node's segmentStates map, concurrency, geo info and broadcast
     * flag as metadata; addPeer reads a peer's advertised states from a "field" object.
     */
    override fun handleChannel(channel: DataChannel) {
        if (StatsConfig.enabled()) {
            CoreLogger.debug("sendMetaData to ${channel.remotePeerId}")
        }
        (channel as HlsDataChannel).sendMetadata(
            segmentStates.map(),
            true,
            concurrency,
            TrackerClient.geoIpInfo,
            TrackerClient.broadcastDisabled
        )
    }

    /**
     * After the base removal, every sn the peer advertised is removed from requestMap at its
     * level.
     */
    override fun removePeer(channel: DataChannel) {
        super.removePeer(channel)
        (channel as HlsDataChannel).peerStates?.let { states ->
            for ((level, segs) in states.map()) {
                for (sn in segs) {
                    requestMap.remove(sn, level)
                }
            }
        }
    }

    /**
     * Ties segmentManager evictions and insertions into the scheduler's bookkeeping.
     */
    override fun initScheduler() {
        segmentManager.observer = object : SegmentManager.Observer {
            // For live, a segment leaving memory loses its local state, request entry and segId
            // mapping without any message to peers; VOD ignores memory removals.
            override fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int) {
                if (live) {
                    segmentStates[level].remove(sn)
                    requestMap[level].remove(sn)
                    snToSegId.remove(sn)
                }
            }

            // Every disk removal updates lastDiskRemovedSn for fillPeers's VOD throttle. For VOD,
            // a segment this node had set is forgotten and each ready peer is sent a lost message.
            override fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int) {
                lastDiskRemovedSn = sn
                if (!live) {
                    if (segmentStates.isSet(sn, level)) {
                        segmentStates[level].remove(sn)
                        requestMap[level].remove(sn)
                        snToSegId.remove(sn)
                        for (channel in peers.channels) {
                            if (!channel.isReady()) continue
                            channel.sendLost(sn, segId, level)
                        }
                    }
                }
            }

            // Once a segment is in segmentManager, onDataChannelRequest serves it from there
            // first, and the streaming builder for that key is dropped.
            override fun onSegmentAdded(segId: String, segment: SegmentBase) {
                if (StatsConfig.enabled()) {
                    CoreLogger.debug("cacheManager onSegmentAdded ${segment.sn}")
                }
                builders.remove(key(segment.sn, segment.level))
            }
        }
    }

    /**
     * Detaches one peer from every synthesizer that uses it: the channel is removed, the request
     * entry dropped and a piece cancel sent to that peer. Unknown peer ids, or channels that are
     * not HlsDataChannel, return at once.
     */
    override fun removeSegment(peerIdToDelete: String) {
        val dc = peers.channelMap[peerIdToDelete] as? HlsDataChannel ?: return
        for ((k, value) in synthesizers.items) {
            // key format is "level-sn"
            val (level, sn) = k.split("-").let {
                // Keys are "level-sn", e.g. "2-105" gives level 2 and sn 105; toInt and toLong
                // throw on any other shape.
                it[0].toInt() to it[1].toLong()
            }
            val syn = value as Synthesizer
            if (syn.hasPeer(peerIdToDelete)) {
                CoreLogger.info("delete $peerIdToDelete in synthesizer $k")
                syn.removeChannel(dc)
                requestMap.remove(sn, level)
                // The cancel names the synthesizer's segId or, for a prefetch without one, the
                // segId of the channel's current pieceMsg.
                dc.sendPieceCancel(sn, level, syn.segId() ?: dc.pieceMsg.segId)
            }
        }
    }

    /**
     * Records a peer's have message: reverse maps to PARTIAL_REVERSE even if fullyReceived is set,
     * otherwise fullyReceived gives COMPLETE and anything else PARTIAL_FORWARD. The state goes
     * into the channel's peerStates under the channel's lock, the sn into requestMap unless held
     * locally, and an available channel is reported to the synthesizer for that key, after which
     * live calls fillPeers.
     */
    override fun onDataChannelHave(
        dst: DataChannel,
        segSn: Long,
        segId: String,
        segLevel: Int,
        reverse: Boolean,
        fullyReceived: Boolean
    ) {
        val dc = dst as HlsDataChannel
        val remotePeerId = dst.remotePeerId
        if (StatsConfig.enabled()) {
            CoreLogger.debug("dc $remotePeerId have $segSn level $segLevel complete $fullyReceived")
        }
        val type =
            if (reverse) {
                SegmentState.PARTIAL_REVERSE
            } else if (fullyReceived) {
                SegmentState.COMPLETE
            } else {
                SegmentState.PARTIAL_FORWARD
            }
        synchronized(dst) {
            dc.peerStates?.setState(segSn, segLevel, segId, type)
        }
        if (!segmentStates.isSet(segSn, segLevel)) {
            requestMap.add(segSn, segLevel)
        }
        if (dc.isAvailable()) {
            notifySynthesizer(dst, key(segSn, segLevel), segId, segSn, segLevel, type)
            if (live) {
                fillPeers()
            }
        }
    }

    /**
     * Parses the peer's metadata "field" object, where each key is a level and each value an array
     * of sn, e.g. {"0":[100,101]} gives level 0 with sn 100 and 101. peerStates is set before
     * super.addPeer runs, and afterwards each advertised sn this node lacks is added to
     * requestMap.
     */
    override fun addPeer(channel: DataChannel, metadata: JsonObject) {
        val field = JsonUtils.getJsonObject(metadata, "field")
        val states: MutableMap<Int, Array<Long>> = mutableMapOf()
        field.keySet().forEach { k ->
            val array = field[k].asJsonArray
            val list =
                Array<Long>(array.size()) { 0 }
            array
                .forEachIndexed { i, element ->
                    try {
                        // An element that asLong rejects is printed and left as 0 in the array.
                        list[i] = element.asLong
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            // A key that is not an integer makes toInt throw, which is not caught here.
            states[k.toInt()] = list
        }
        (channel as HlsDataChannel).peerStates = SegmentStateMap(channel.pooled, states)
        super.addPeer(channel, field)
        states.forEach { (level, segs) ->
            segs.forEach { sn ->
                if (!segmentStates.isSet(sn, level)) {
                    requestMap.add(sn, level)
                }
            }
        }
    }

    /**
     * A lost notice changes state only if this peer was recorded as having the segment; then the
     * peer's entry and the request entry are removed.
     */
    override fun onDataChannelLost(dst: DataChannel, sn: Long, id: String?, level: Int) {
        val remotePeerId = dst.remotePeerId
        if (StatsConfig.enabled()) {
            CoreLogger.debug("dc $remotePeerId lost $sn")
        }
        val dc = dst as HlsDataChannel
        if (dc.hasSegment(sn, level)) {
            dc.peerStates?.get(level)?.remove(sn)
            requestMap.remove(sn, level)
        }
    }

    /**
     * Hands the piece to the synthesizer for its key, if one exists, then tells other peers this
     * node now has a partial copy in the piece's direction; notifyAllPeers skips that
     * synthesizer's own sources and peers that already reported the state.
     */
    override fun onDataChannelPiece(
        dst: DataChannel,
        msg: DataChannelPieceMsg
    ) {
        if (StatsConfig.enabled()) {
            CoreLogger.debug(
                "receive piece ${msg.sn} from ${dst.remotePeerId} size " +
                    "${msg.dataSize}"
            )
        }
        val sKey = key(msg.sn, msg.level)
        if (synthesizers.contains(sKey)) {
            val syn = synthesizers[sKey] as Synthesizer?
            syn?.onPiece(dst, msg)
        }

        notifyAllPeers(
            msg.sn, msg.segId, msg.level, if (msg.reverse) {
                SegmentState.PARTIAL_REVERSE
            } else {
                SegmentState.PARTIAL_FORWARD
            }
        )
    }

    /**
     * Stops relaying a segment to a peer that cancelled: the peer's stream listener is removed
     * from the builder and its forward and reverse relays from the synthesizer. Any exception is
     * logged and swallowed.
     */
    override fun onDataChannelPieceCancel(
        dst: DataChannel,
        segId: String?,
        sn: Long,
        level: Int
    ) {
        try {
            val sKey = key(sn, level)
            (builders[sKey] as SegmentBuilder?)?.removeStreamListener(dst.remotePeerId)
            (synthesizers[sKey] as Synthesizer?)?.let { syn ->
                Synthesizer.removeRelay(dst.remotePeerId, syn, syn.reverseRelays)
                Synthesizer.removeRelay(dst.remotePeerId, syn, syn.forwardRelays)
            }
        } catch (e: Exception) {
            CoreLogger.error(ExceptionUtils.getStackTrace(e))
        }
    }

    /**
     * A peer without the piece loses its recorded state for that sn, the request entry is dropped,
     * chokeIfSlow(true) is called on the channel, and the synthesizer, if any, gets
     * onPieceNotFound.
     */
    override fun onDataChannelPieceNotFound(dst: DataChannel, id: String?, sn: Long, level: Int) {
        CoreLogger.info("piece %d not found", sn)
        val sKey = key(sn, level)
        (dst as HlsDataChannel).peerStates?.get(level)?.remove(sn)
        requestMap.remove(sn, level)
        dst.chokeIfSlow(true)
        if (synthesizers.contains(sKey)) {
            val syn = synthesizers[sKey] as Synthesizer?
            syn?.onPieceNotFound(dst)
        }
    }

    /**
     * Answers a peer's request, preferring in order a cached segment of the same level, a
     * streaming builder for forward requests only, and a synthesizer that isReady with a
     * completion count above zero; otherwise the local state and segId mapping for the sn are
     * cleared and piece-not-found is sent.
     */
    override fun onDataChannelRequest(
        dst: DataChannel,
        segId: String?,
        sn: Long,
        level: Int,
        urgent: Boolean,
        reverse: Boolean
    ) {
        var mId = segId
        if (StatsConfig.enabled()) {
            CoreLogger.debug("onDataChannelRequest $sn from ${dst.remotePeerId}")
        }
        // A request without segId is resolved through snToSegId; with no mapping mId stays null
        // and the cache lookup is skipped.
        if (mId == null) {
            mId = snToSegId[sn]
        }
        var segment = if (mId != null) segmentManager.get(mId) else null
        val sKey = key(sn, level)
        val builder = builders[sKey] as SegmentBuilder?
        val synthesizer = synthesizers[sKey] as Synthesizer?
        val synHasData = synthesizer != null && synthesizer.isReady && synthesizer.completion.count > 0
        // A live segment that isExpired is treated as absent, so the request falls through to the
        // builder, synthesizer or not-found branches.
        if (live && segment != null && segment.isExpired()) {
            CoreLogger.error("onDataChannelRequest seg $mId is expired for " + (System.currentTimeMillis() - segment.timestamp))
            segment = null
        }
        if (segment != null && segment.level == level) {
            CoreLogger.info("found seg " + level + '-' + sn + " from bufMgr")
            // The ext tag records the chain of sources, e.g. a segment whose ext.from is "A" is
            // sent tagged "A->native_Cache". A cached segment with a null buffer sends nothing.
            var from = "native_Cache"
            segment.ext?.let {
                from = "${it.from}->$from"
            }
            segment.buffer?.let {
                dst.sendData(
                    it, segment.segId, segment.sn, segment.level, reverse, DataChannelPieceMsgExt(
                        from
                    )
                )
            }
        } else if (!reverse && builder != null) {
            // Sending the current piece and adding the listener both happen while holding the
            // builder's lock.
            synchronized(builder) {
                CoreLogger.info(
                    "peer request $sn wait from builder, sent " +
                        "${builder.listeners.size}"
                )
                dst.sendPiece(builder.piece)
                builder.addStreamListener(false, PieceStreamListener(dst, builder.piece))
            }
        } else if (synHasData && synthesizer != null) {
            // The piece matches the requested direction; the peer gets it now and the rest through
            // the PieceStreamListener as it arrives from upstream.
            val piece = synthesizer.pieceFor(reverse)
            dst.sendPiece(piece)
            synthesizer.addStreamListener(reverse, PieceStreamListener(dst, piece))
            CoreLogger.info(
                "syn had ${synthesizer.receivedCount()}/${piece.attachments} packets" +
                    ", wait for remain from upstream ${synthesizer.upstreamId()}"
            )
        } else {
            // The sn is dropped from segmentStates and snToSegId, so this node no longer records
            // itself as holding it.
            segmentStates[level].remove(sn)
            snToSegId.remove(sn)
            dst.sendPieceNotFound(mId, sn, level)
        }
    }

    /**
     * Only logged; no state changes.
     */
    override fun onDataChannelDownloadError(dst: DataChannel, id: String?, sn: Long, level: Int) {
        CoreLogger.warn("datachannel download error $sn from ${dst.remotePeerId}")
    }

    /**
     * The failed synthesizer is removed; if its segment is the one getNextSegment is waiting on,
     * HTTP takes over, while a failed prefetch is just dropped.
     */
    override fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, seg: SegmentBase?) {
        synthesizers.remove(key(pieceMsg.sn, pieceMsg.level))
        if (seg != null) {
            CoreLogger.warn("onSynthesizerError sn " + seg.sn)
            if (currentSegment?.segId == seg.segId) {
                loadFromHttp(seg)
            }
        }
        if (live) {
            fillPeers()
        }
    }

    /**
     * Only synthesizers at or behind loadingSn are removed; with loadingSn 100, an abort for sn
     * 101 leaves that synthesizer registered.
     */
    override fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg) {
        CoreLogger.warn("syn abort with partial buffer")
        if (pieceMsg.sn <= loadingSn) {
            synthesizers.remove(key(pieceMsg.sn, pieceMsg.level))
        }
        if (live) {
            fillPeers()
        }
    }

    /**
     * Finishes a segment assembled by a synthesizer: completes the download, counts bytes, stores
     * and announces the segment if it is new, and removes the synthesizer. httpDownloaded rises by
     * one for an output that used HTTP bytes and falls by one, not below zero, for one that did
     * not.
     */
    override fun onSynthesizerOutput(seg: SegmentBase, info: SynthesizerOutput) {
        val (p2pPackets, httpBytes, p2pBytes) = info
        if (httpBytes > 0) {
            this.httpDownloaded++
        } else if (this.httpDownloaded > 0) {
            this.httpDownloaded--
        }
        val sn = seg.sn
        val level = seg.level
        val segId = seg.segId
        CoreLogger.info("onSynthesizerOutput sn $sn http $httpBytes p2p $p2pBytes")
        // The buffer must be set; a null throws NullPointerException here, before the download is
        // completed or the synthesizer removed.
        seg.buffer!!
        seg.contentType = defaultContentType
        DownloadManager.complete(segId, seg)
        // P2P bytes are counted only for an sn not yet set locally; HTTP bytes are counted every
        // time.
        if (!segmentStates.isSet(sn, level)) {
            recordP2pDownloaded(p2pBytes, p2pPackets)
        }
        recordHttpDownloaded(httpBytes)
        // Same order as the HTTP path: COMPLETE is announced before markSegmentComplete, since
        // notifyAllPeers returns early once segmentStates reports that state.
        if (!segmentManager.contains(segId)) {
            snToSegId[sn] = segId
            synchronized(lock) {
                if (StatsConfig.enabled()) {
                    CoreLogger.debug("segment manager add seg $segId")
                }
                segmentManager.put(segId, seg)
            }
            notifyAllPeers(sn, segId, level, SegmentState.COMPLETE)
            markSegmentComplete(sn, level, segId)
        }
        // The synthesizer is removed whether or not the segment was new, and live then refills
        // prefetches.
        synthesizers.remove(key(sn, level))
        if (live) {
            fillPeers()
        }
    }

    /**
     * Live only. Sends a PLAYLIST event to each peer whose last recorded seq for this url is lower
     * or missing, e.g. a peer at seq 12 gets seq 13 but not 12, and records the sent entry per
     * channel. The local cache is updated even when broadcasting is disabled.
     */
    fun broadcastPlaylist(url: String, data: String, seq: Long) {
        if (!live) {
            return
        }
        if (!TrackerClient.broadcastDisabled) {
            CoreLogger.info("broadcast playlist seq $seq")
            peers.channels.forEach {
                it.playlists[url]?.seq?.let { s ->
                    if (s >= seq) {
                        return@forEach
                    }
                }
                val m = mutableMapOf<String, Any>()
                m["event"] = "PLAYLIST"
                m["url"] = url
                m["data"] = data
                m["seq"] = seq
                it.playlists[url] = PlaylistEntry(seq, data)
                it.sendMap(m)
            }
        }
        playlistCache[url] = PlaylistEntry(seq, data)
    }

    companion object {
        // Looks up a newer playlist (at most two sequences ahead) already received from a peer
        @JvmStatic
        fun findPeerPlaylist(scheduler: HlsScheduler, url: String, current: PlaylistEntry): PlaylistEntry? {
            for (channel in scheduler.peers.channels) {
                val seq = current.seq
                val entry = channel.playlists[url]
                // Accepts an entry only from seq+1 to seq+2, e.g. current 10 accepts 11 or 12; the
                // first matching channel wins, its entry is cached and playlistFromPeer set.
                if (entry == null || entry.seq <= seq || entry.seq > seq + 2) {
                    continue
                }
                scheduler.playlistCache[url] = entry
                scheduler.playlistFromPeer = true
                return entry
            }
            return null
        }
    }
}
