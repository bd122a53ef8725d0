/*
 * Forms an HLS segment id from stream id and sequence number, hyphen-joined.
 */
package com.alravo.core.segment

class DefaultHlsSegmentIdGenerator : HlsSegmentIdGenerator {
    override fun onSegmentId(streamId: String, sn: Long, segmentUrl: String, query: String?): String {
        return "$streamId-$sn"
    }
}
