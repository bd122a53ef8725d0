/*
 * A media segment of an HLS stream, with MPEG-TS as its default content type.
 */
package com.alravo.core.segment

class HlsSegment(segId: String, sn: Long, level: Int, urlString: String, headers: Map<String, String>? = null) :
    SegmentBase(segId, sn, level, urlString, headers) {
    companion object {
        const val DEFAULT_CONTENT_TYPE = "video/mp2t"
    }
}
