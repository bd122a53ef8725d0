package com.alravo.core.p2p

import com.alravo.core.segment.SegmentBase

/**
 * The segment the player asked for, with the tracker's delay estimate at that time.
 */
data class SegmentInfo(val segment: SegmentBase, val delay: Long)
