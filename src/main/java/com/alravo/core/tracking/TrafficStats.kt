package com.alravo.core.tracking

/**
 * A scheduler's traffic, in kilobytes.
 */
class TrafficStats {
    @Volatile
    var p2pDownloaded = 0
    @Volatile
    var p2pUploaded = 0
    @Volatile
    var httpDownloaded = 0
}
