package com.alravo.core.p2p

/**
 * Hears a scheduler's traffic, in kilobytes, and its peers; called on the main thread.
 */
interface P2pStatisticsListener {
    fun onHttpDownloaded(value: Int)

    fun onP2pDownloaded(value: Int, bufferLevel: Int)

    fun onP2pUploaded(value: Int, level: Int)

    fun onPeers(peers: List<String>)
}
