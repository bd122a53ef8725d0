package com.alravo.core.download

import com.alravo.core.segment.SegmentBase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Hands a loaded segment to the call that waits for it, by segment id.
 */
object DownloadManager {
    class Waiter internal constructor(private val segId: String) {
        private val latch = CountDownLatch(1)
        @Volatile
        private var segment: SegmentBase? = null

        internal fun complete(segment: SegmentBase) {
            this.segment = segment
            latch.countDown()
        }

        /**
         * The segment once it is loaded, or null when ms pass first.
         */
        fun await(ms: Long): SegmentBase? {
            latch.await(ms, TimeUnit.MILLISECONDS)
            waiters.remove(segId, this)
            return segment
        }
    }

    private val waiters = ConcurrentHashMap<String, Waiter>()

    /**
     * The waiter for the segment; calls for the same segment share one.
     */
    @JvmStatic
    fun obtain(segId: String): Waiter = waiters.computeIfAbsent(segId) { Waiter(it) }

    @JvmStatic
    fun complete(segId: String, segment: SegmentBase) {
        waiters.remove(segId)?.complete(segment)
    }
}
