package com.alravo.core.hls

import com.alravo.core.segment.SegmentState
import java.util.concurrent.ConcurrentHashMap

/**
 * How much of each segment is held, by level and sequence number: this peer's own, or another
 * peer's. states gives segments held whole, as METADATA lists them; live tells a live stream's map.
 */
class SegmentStateMap(val live: Boolean, states: Map<Int, Array<Long>>? = null) {
    data class Entry(val segId: String?, val state: SegmentState)

    private val levels = ConcurrentHashMap<Int, MutableMap<Long, Entry>>()

    init {
        states?.forEach { (level, sns) -> sns.forEach { this[level][it] = Entry(null, SegmentState.COMPLETE) } }
    }

    operator fun get(level: Int): MutableMap<Long, Entry> = levels.getOrPut(level) { ConcurrentHashMap() }

    fun setState(sn: Long, level: Int, segId: String?, state: SegmentState) {
        this[level][sn] = Entry(segId, state)
    }

    /** Any state is held for the segment, or exactly state when it is given. */
    fun isSet(sn: Long, level: Int, state: SegmentState? = null): Boolean {
        val entry = levels[level]?.get(sn) ?: return false
        return state == null || entry.state == state
    }

    /** The segment is held at least as far as state: a whole one holds either part. */
    fun contains(sn: Long, level: Int, state: SegmentState): Boolean {
        val held = levels[level]?.get(sn)?.state ?: return false
        return held == state || held == SegmentState.COMPLETE
    }

    /** The segments held whole, by level, as METADATA sends them. */
    fun map(): Map<Int, List<Long>> = levels.mapValues { (_, sns) ->
        sns.filterValues { it.state == SegmentState.COMPLETE }.keys.sorted()
    }
}
