package com.alravo.core.dash

import com.alravo.core.hls.HlsScheduler
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.segment.DashSegment
import com.alravo.core.tracking.StreamingType

/**
 * The scheduler for DASH segments. Peers exchange them as they do HLS segments, by level and
 * sequence number, so it is HlsScheduler's with DASH's stream type and content type.
 */
class DashScheduler(config: P2pConfig, listener: P2pStatisticsListener?, live: Boolean) :
    HlsScheduler(config, listener, live) {
    override val defaultContentType: String
        get() = DashSegment.DEFAULT_CONTENT_TYPE

    override fun getStreamingType(): StreamingType = StreamingType.DASH
}
