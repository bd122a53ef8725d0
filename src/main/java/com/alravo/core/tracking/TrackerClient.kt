package com.alravo.core.tracking

import com.alravo.core.geoip.GeoIpInfo
import java.io.File

/**
 * The settings that the tracker hands out to the schedulers, with their defaults. No tracker is
 * reached here: the library's caller sets what its tracker gave.
 */
object TrackerClient {
    /** Where VOD segments are kept on disk. */
    @Volatile
    var cachePath: String = File(System.getProperty("java.io.tmpdir"), "alravo-cache").path
    /** The level (quality) this peer plays, reported in STATS. */
    @Volatile
    var level = 0
    /** The level that prefetch asks peers for. */
    @Volatile
    var defaultLevel = 0
    /** Time, in ms, that a peer needs to start sending a segment. */
    @Volatile
    var estimateDelay = 500L
    @Volatile
    var prefetchEnabled = true
    /** No HAVE is sent for a segment still streaming over HTTP, and no playlist is shared. */
    @Volatile
    var broadcastDisabled = false
    /** No HAVE is sent at all. */
    @Volatile
    var notifyDisabled = false
    /** Where this device is, sent to peers in METADATA. */
    @Volatile
    var geoIpInfo: GeoIpInfo? = null
    /** VOD prefetch looks ahead of the playhead up to this sequence number... */
    @Volatile
    var vodLowerSn = Long.MAX_VALUE
    /** ...and, once the playhead has passed it, resumes from this one. */
    @Volatile
    var vodUpperSn = 0L

    @JvmStatic
    fun lowerSn(): Long = vodLowerSn

    @JvmStatic
    fun upperSn(): Long = vodUpperSn

    @JvmStatic
    fun currentTime(): Long = System.currentTimeMillis()
}
