package com.alravo.core.hls

import java.util.concurrent.ConcurrentHashMap

/**
 * Segments that peers announced and this peer lacks, by level: the sequence number with the count
 * of announcements.
 */
class RequestMap {
    private val levels = ConcurrentHashMap<Int, MutableMap<Long, Int>>()

    operator fun get(level: Int): MutableMap<Long, Int> = levels.getOrPut(level) { ConcurrentHashMap() }

    fun add(sn: Long, level: Int) {
        this[level].merge(sn, 1, Int::plus)
    }

    fun remove(sn: Long, level: Int) {
        this[level].remove(sn)
    }
}
