package com.alravo.core.segment

/**
 * How much of a segment a peer holds: all of it, or a part from the start (forward) or from the
 * end (reverse).
 */
enum class SegmentState {
    COMPLETE, PARTIAL_FORWARD, PARTIAL_REVERSE
}
