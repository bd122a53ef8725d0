package com.alravo.core.p2p

import okhttp3.OkHttpClient

/**
 * Tells the scheduler how much the player has buffered, in ms, or null when it doesn't know.
 */
fun interface PlayerInteractor {
    fun onBufferedDuration(): Long?
}

/**
 * The settings of peer-to-peer loading, given by the library's caller.
 */
class P2pConfig {
    /** ICE servers for the peer connections. */
    var iceServers: List<IceServer> = emptyList()
    /** Builds a pool of peer connections ahead of need. */
    var isICEPreflight = false
    /** Bytes of VOD segments kept on disk once they leave memory; 0 keeps none. */
    var diskCacheLimit = 1024L * 1024 * 1024
    /** Segments kept in memory. */
    var memoryCacheCountLimit = 15
    var isSetTopBox = false
    /** Segments are taken from peers only when prefetched. */
    var prefetchOnly = false
    /** Most time, in ms, given to peers for one segment. */
    var dcDownloadTimeout = 6000L
    /** Most time, in ms, that a call for a segment waits. */
    var downloadTimeout = 20000L
    /** The client for segment loads; null for the library's own. */
    var okHttpClient: OkHttpClient? = null
    var playerInteractor: PlayerInteractor = PlayerInteractor { null }
    /** Live playlists are shared with peers. */
    var isSharePlaylist = false
}
