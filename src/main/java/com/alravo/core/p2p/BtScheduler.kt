/*
 * Abstract base for the stream-type schedulers that move media segments between peers over data
 * channels and HTTP. Construction sets everything up: a 40 s main-handler loop closes stale peers
 * and sends STATS to open ones, working on the shared pool. For non-live streams a second loop
 * calls the subclass's fillPeers, then a SegmentManager is sized from config and live mode, and
 * the initScheduler hook runs last. Peers enter and leave through addPeer, removePeer and the
 * data-channel callbacks, and each change is posted to the listener as a peer list. Traffic is
 * counted in kilobytes and reported on the main thread, while notifySynthesizer picks forward or
 * reverse sources for a segment being assembled.
 */
package com.alravo.core.p2p

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.alravo.core.logger.CoreLogger
import com.alravo.core.logger.LogConfig
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentManager
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.StreamingType
import com.alravo.core.tracking.TrackerClient
import com.alravo.core.tracking.TrafficStats
import com.alravo.core.utils.ExceptionUtils
import com.alravo.core.utils.FixedThreadPool
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * live selects the mode: it turns off the disk cache and the reschedule loop, and makes piece
 * aborts refill peers at once.
 */
abstract class BtScheduler(var config: P2pConfig, var listener: P2pStatisticsListener?, var live: Boolean) : DataChannelMsgListener {
    protected val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /** When the player last asked for a segment. */
    protected var mediaLoadTime = System.currentTimeMillis()

    /** The sn of the segment the player asked for last. */
    @Volatile
    protected var loadingSn: Long = 0
    protected var diskCacheDisabled = false
    protected var running = true


    /**
     * drives the delay of the next reschedule, reset on every run
     */
    private var failedCount = 0
    protected var concurrency = 0
        private set

    protected var bufferLevel = 0
        private set
    /**
     * Assigned in init before initScheduler runs, so subclasses can use it from that hook; destroy
     * empties it.
     */
    @Volatile
    lateinit var segmentManager: SegmentManager

    @Volatile
    var currentSegment: SegmentBase? = null
        protected set
    /**
     * The download and upload counters hold whole kilobytes and are added to alongside the
     * matching stats fields.
     */
    private val p2pDownloaded = AtomicInteger(0)
    val p2pUploaded = AtomicInteger(0)
    private val httpDownloaded = AtomicInteger(0)
    private val fallbackCount = AtomicInteger(0)
    val stats = TrafficStats()
    protected var pendingCount = 0
        private set
    protected val synthesizers = DestroyerCache()
    private val prefetchers = DestroyerCache()
    /**
     * Soft cap read by the connection check and on disconnect; the base addPeer does not check it.
     */
    protected var maxPeers = 5
    protected val peers = DataChannelRegistry()
    protected val lock = Any()
    /**
     * Starts 1500 ms past the tracker clock at construction; only this class and subclasses can
     * change it.
     */
    var trackerDeadline: Long = TrackerClient.currentTime() + 1500
        protected set
    val bandwidthTracker = SpeedEstimator()
    /**
     * Live HTTP streams still arriving, keyed like the synthesizers, so peers can be served from them.
     */
    protected val builders = DestroyerCache()
    /** Segments the player has asked for. */
    val requestCounter = AtomicInteger(0)
    /** How many sequence numbers one prefetch pass looks at. */
    protected var maxPrefetchCount = 10
    /** How many requests the last prefetch pass sent. */
    protected var prefetchRequestCount = 0

    /**
     * Each segment comes with its id, so the peers' announcements can be matched at once.
     */
    protected fun isPlaylistReady(): Boolean = true

    init {
        // The first check fires 40 s after construction; the work goes to the shared pool so the
        // main thread only reschedules.
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                FixedThreadPool.getInstance().execute {
                    CoreLogger.info("start check conns")
                    val nowMils = System.currentTimeMillis()
                    val level = TrackerClient.level
                    var total = getPeerCount()
                    peers.channels.forEach { p ->
                        if (total > maxPeers + 1 && ((nowMils - p.lastReceiveTime) / 1000 > 150L || (nowMils - p.lastStatsTime) / 1000 >= 83L)) {
                            CoreLogger.warn("close dead peer ${p.remotePeerId} currentTs $nowMils dataExchangeTs ${p.lastReceiveTime} gotStatsTs ${p.lastStatsTime}")
                            p.opened = false
                            p.sendClose(false)
                            total -= 1
                            return@forEach
                        }
                        // Open peers get the connection count as lowered by closes made earlier in
                        // this pass, plus the tracker level.
                        if (p.opened) {
                            p.sendMap(mutableMapOf<String, Any>().apply {
                                this["event"] = "STATS"
                                this["total_conns"] = total
                                this["level"] = level
                            })
                        }
                    }
                }
                // Reposts without waiting for the pool task, which keeps a steady 40 s period.
                mainHandler.postDelayed(this, 40000L)
            }
        }, 40000L)
        val rescheduleTask: Runnable = object : Runnable {
            override fun run() {
                // The delay is computed before the reset: no failures gives 3000 ms, three give (3
                // × 0.33 + 0.67) × 1000 = 1660 ms.
                val n = if (failedCount == 0) 3000L else ((failedCount * 0.33 + 0.67) * 1000).toLong()
                failedCount = 0
                FixedThreadPool.getInstance().execute {
                    fillPeers()
                }
                mainHandler.postDelayed(this, n)
            }
        }
        var diskCacheLimit = config.diskCacheLimit
        // Live streams never use the disk and never start the reschedule loop; on-demand streams
        // start it after 20 s.
        if (live) {
            diskCacheDisabled = true
            diskCacheLimit = 0
        } else {
            mainHandler.postDelayed(rescheduleTask, 20000)
        }
        var memCacheCount = config.memoryCacheCountLimit
        // The three-segment limit applies only to on-demand playback; live keeps the configured
        // count.
        if (config.isSetTopBox && !live) {
            // smaller memory cache on set-top boxes
            memCacheCount = 3
        }
        TrackerClient.run {
            if (LogConfig.isDebug()) {
                CoreLogger.debug("scheduler cacheDir: $cachePath")
            }
            // The lateinit manager must exist before initScheduler runs on the next line.
            this@BtScheduler.segmentManager = SegmentManager(memCacheCount, diskCacheLimit, cachePath)
        }
        // Called from the base constructor, before any subclass property initializers run, so the
        // hook cannot rely on subclass fields being set.
        initScheduler()
    }

    protected abstract fun initScheduler()

    /**
     * Detaches every peer so late channel callbacks no longer reach this scheduler or its
     * listener, then empties peers and segments.
     */
    open fun destroy() {
        CoreLogger.info("destroy BtScheduler")
        peers.channelMap.forEach {
            val p = it.value
            p.opened = false
            // Timeout tasks are posted on P2pChannelUtils.mainHandler, so they are removed there
            // one by one.
            P2pChannelUtils.mainHandler.removeCallbacks(p.timeoutTask)
            p.listener = null
            p.msgListener = null
        }
        peers.channelMap.clear()
        notifyPeersChanged()
        segmentManager.clear()
        // mainHandler is shared by all instances, so this cancels the two periodic loops and also
        // anything still pending from other schedulers.
        mainHandler.removeCallbacksAndMessages(null)
        listener = null
    }

    fun getPeerCount(): Int {
        return peers.channelMap.size
    }

    open fun addPeer(peer: DataChannel, metadata: JsonObject) {
        peers.channelMap[peer.remotePeerId] = peer
        peer.msgListener = this
        notifyPeersChanged()
        CoreLogger.info("add peer ${peer.remotePeerId}, now has ${getPeerCount()} peers")
    }

    open fun removePeer(peer: DataChannel) {
        removeSegment(peer.remotePeerId)
        peers.channelMap.remove(peer.remotePeerId)
        notifyPeersChanged()
    }

    /**
     * The result depends only on activeChannels; isReady and choked are read just for the logs.
     */
    fun hasIdlePeers(): Boolean {
        val totalPeers = peers.channelMap.size
        val idlePeers = peers.activeChannels.size
        CoreLogger.info("peers: $totalPeers idle peers: $idlePeers")
        if (idlePeers < totalPeers) {
            val busyPeers = peers.channelMap.filterValues { !it.isReady() }
            CoreLogger.warn("downloading: ${totalPeers - idlePeers} choked: ${peers.channels.filter { it.choked }.size}")
            if (LogConfig.isDebug()) {
                busyPeers.forEach {
                    val pm = it.value.pieceMsg
                    // Received packets are derived as the piece message's attachments minus
                    // remainingPackets.
                    CoreLogger.debug("${it.key} peer connect ${it.value.opened} sn ${pm.sn} packets ${pm.attachments - it.value.remainingPackets} total ${pm.attachments}")
                }
            }
        }
        return idlePeers > 0
    }

    companion object {
        /**
         * Shared by every scheduler; listener notifications and the periodic loops run on the main
         * looper.
         */
        @JvmField
        var mainHandler = Handler(Looper.getMainLooper())
    }

    override fun onDataChannelPieceAck(peer: DataChannel, segId: String, size: Int, level: Int) {
        if (size > 0) {
            recordUploaded(size, level)
            CoreLogger.info("Uploaded seg $segId size $size to ${peer.remotePeerId}")
        }
    }

    override fun onDataChannelPieceAbort(peer: DataChannel, sn: Long, segId: String, level: Int, reason: String?) {
        CoreLogger.warn("peer ${peer.remotePeerId} download aborted, reason $reason")
        // The peer's in-flight segment is dropped; only live mode refills at once, since on-demand
        // relies on the reschedule loop.
        removeSegment(peer.remotePeerId)
        if (live) {
            fillPeers()
        }
    }

    override fun onDataChannelDisconnect(peer: DataChannel) {
        removeSegment(peer.remotePeerId)
        // The peer stays in the map; it is asked to close only when the scheduler is at or above
        // maxPeers.
        if (getPeerCount() >= maxPeers) {
            CoreLogger.warn("close disconnected peer ${peer.remotePeerId}")
            peer.sendClose(false)
        }
    }


    abstract fun removeSegment(peerId: String)

    protected abstract fun fillPeers()
    abstract fun getNextSegment(curSegment: SegmentBase): SegmentBase?

    abstract fun getStreamingType(): StreamingType

    abstract fun handleChannel(channel: DataChannel)

    fun recordP2pDownloaded(bytes: Int, bufferLevel: Int) {
        if (bytes <= 0) {
            return
        }
        // Integer division drops the remainder: 1500 bytes count as 1 KB, and anything under 1024
        // bytes counts as 0, which is still posted.
        val kbytes = bytes / 1024
        p2pDownloaded.addAndGet(kbytes)
        stats.p2pDownloaded += kbytes
        // The listener is read on the main thread, so after destroy sets it to null later reports
        // go nowhere.
        mainHandler.post { listener?.onP2pDownloaded(kbytes, bufferLevel) }
    }

    fun recordHttpDownloaded(bytes: Int) {
        if (bytes <= 0) {
            return
        }
        val kbytes = bytes / 1024
        stats.httpDownloaded += kbytes
        httpDownloaded.addAndGet(kbytes)
        mainHandler.post { listener?.onHttpDownloaded(kbytes) }
    }

    protected fun getBufferedDuration(): Long? {
        return config.playerInteractor.onBufferedDuration()
    }

    /**
     * Runs the player query on the main thread and waits at most 100 ms. A timeout, an exception
     * or a null duration (the cast to Long fails) all return -1. Called from the main thread
     * itself it always times out, since the posted task cannot run while that thread waits.
     */
    fun fetchBufferedDuration(): Long {
        val future = FutureTask(Callable {
            getBufferedDuration()
        })
        mainHandler.post(future)
        return try {
            future[100, TimeUnit.MILLISECONDS] as Long
        } catch (e: Exception) {
            CoreLogger.error(ExceptionUtils.getStackTrace(e))
            -1
        }
    }

    fun notifySynthesizer(peer: DataChannel, synId: String, segId: String?, sn: Long, level: Int, state: SegmentState) {
        // Announcements for unknown synIds are dropped.
        val synthesizer = synthesizers.get(synId) as Synthesizer? ?: return
        val oldSegId = synthesizer.segId()
        // A different segment id under the same key is ignored; null on either side skips the
        // check.
        if (segId != null && oldSegId != null && segId != oldSegId) {
            CoreLogger.warn("notifySynthesizer segId $segId not match $oldSegId")
            return
        }
        if (synthesizer.isFinished) {
            return
        }
        val missingAt = synthesizer.deadline
        val mils = missingAt - System.currentTimeMillis()
        // && binds tighter than ||, so unless prefetchOnly is set the peer is skipped when the
        // synthesizer is fast enough. It is also skipped when the synthesizer has not started and
        // the deadline is unset, past or under 500 ms away, or the current speed beats three times
        // the speed needed in the time left. If requiredSpeed(2000) is 50, a current speed above
        // 150 skips.
        if (!config.prefetchOnly && (synthesizer.fastEnough || !synthesizer.isStarted() && (missingAt == 0L || mils <= 0 || synthesizer.currentSpeed() > 3 * synthesizer.requiredSpeed(mils) || mils < 500))) {
            CoreLogger.info("almost deadline or speed ok, ignored")
            return
        }
        if (synthesizer.isStarted()) {
            // A started synthesizer prefers a reverse source when allowed, and falls back to
            // forward only while forwardIndex is below the attachment count; either way the peer's
            // state must cover that direction.
            if (synthesizer.canRequestReverse() && (state == SegmentState.PARTIAL_REVERSE || state == SegmentState.COMPLETE)) {
                synthesizer.addReverseSource(peer)
                peer.sendRequest(segId, sn, level, urgent = true, reverse = true)
            } else {
                if (synthesizer.forwardIndex < synthesizer.segment.attachments && (state == SegmentState.PARTIAL_FORWARD || state == SegmentState.COMPLETE)) {
                    synthesizer.addForwardSource(peer)
                    peer.sendRequest(segId, sn, level, urgent = true, reverse = false)
                }
            }
        } else if (!synthesizer.hasForwardPeer() && (state == SegmentState.PARTIAL_FORWARD || state == SegmentState.COMPLETE)) {
            synthesizer.addForwardSource(peer)
            peer.sendRequest(segId, sn, level, urgent = true, reverse = false)
        } else if (!synthesizer.hasReversePeer() && (state == SegmentState.PARTIAL_REVERSE || state == SegmentState.COMPLETE)) {
            synthesizer.addReverseSource(peer)
            peer.sendRequest(segId, sn, level, urgent = true, reverse = true)
        }
    }

    fun recordUploaded(bytes: Int, level: Int) {
        if (bytes <= 0) {
            return
        }
        val kbytes = bytes / 1024
        stats.p2pUploaded += kbytes
        p2pUploaded.addAndGet(kbytes)
        mainHandler.post { listener?.onP2pUploaded(kbytes, level) }
    }

    fun setBufferLevel(bufferLevel: Int) {
        this.bufferLevel = bufferLevel
    }

    fun setConcurrency(concurrency: Int) {
        this.concurrency = concurrency
    }

    fun notifyPeersChanged() {
        // Keys are copied on the calling thread, so the posted list is a snapshot unaffected by
        // later map changes.
        val peerIds = ArrayList(peers.channelMap.keys)
        mainHandler.post { listener?.onPeers(peerIds) }
    }
}
