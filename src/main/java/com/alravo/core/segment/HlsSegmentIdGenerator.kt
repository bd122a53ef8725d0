package com.alravo.core.segment

/**
 * Gives the id under which peers exchange an HLS segment.
 */
interface HlsSegmentIdGenerator {
    fun onSegmentId(streamId: String, sn: Long, segmentUrl: String, query: String?): String
}
