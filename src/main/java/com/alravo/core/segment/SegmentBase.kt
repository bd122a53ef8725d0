package com.alravo.core.segment

import com.alravo.core.p2p.DataChannelPieceMsgExt
import java.io.InputStream

/**
 * One media segment: where it is fetched from, and what a load of it gave.
 */
abstract class SegmentBase(
    val segId: String,
    val sn: Long,
    val level: Int,
    val urlString: String,
    val headers: Map<String, String>? = null
) {
    @Volatile
    var statusCode = 200
    @Volatile
    var contentType = ""
    @Volatile
    var buffer: ByteArray? = null
    @Volatile
    var stream: InputStream? = null
    var contentLength = 0L
    var ext: DataChannelPieceMsgExt? = null
    val timestamp = System.currentTimeMillis()

    val bufLength: Int
        get() = buffer?.size ?: 0

    /**
     * A live segment is served to peers for a minute after it was created.
     */
    fun isExpired(): Boolean = System.currentTimeMillis() - timestamp > EXPIRE_MS

    companion object {
        const val EXPIRE_MS = 60_000L
    }
}

/**
 * The cache key of a segment: "level-sn".
 */
fun key(sn: Long, level: Int): String = "$level-$sn"
