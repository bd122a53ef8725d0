/*
 * Checks four parts of segment storage: SegmentManager moving segments from memory to a disk
 * folder and dropping the oldest, DownloadManager waiters keyed by id, ByteBufferChain's size cap,
 * and DestroyerCache eviction. SegmentManager reports each move through its Observer, so the first
 * test records those callbacks and compares them in order.
 */
package com.alravo.core.segment

import com.alravo.core.download.DownloadManager
import com.alravo.core.p2p.Destroyer
import com.alravo.core.p2p.DestroyerCache
import com.alravo.core.utils.ByteBufferChain
import com.alravo.core.utils.CommonUtils
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CacheRulesTest {
    /**
     * Each byte equals the segment's sn, so a read-back shows which segment came back.
     */
    private fun segment(sn: Long, size: Int) = HlsSegment("s$sn", sn, 0, "http://h/$sn.ts").apply { buffer = ByteArray(size) { sn.toByte() } }

    @Test
    fun segmentManagerMovesOldestToDiskThenDropsIt() {
        val dir = Files.createTempDirectory("cache").toFile()
        val events = ArrayList<String>()
        // With 100-byte segments, each put pushes the previous memory segment to disk. After s3,
        // the disk holds s1 and s2 (200 bytes) and isFull turns true. s4 then moves s3 out of
        // memory and drops s1 from disk.
        val manager = SegmentManager(1, 200, dir.path)
        manager.observer = object : SegmentManager.Observer {
            override fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int) { events.add("memory-$sn") }
            override fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int) { events.add("disk-$sn") }
            override fun onSegmentAdded(segId: String, segment: SegmentBase) { events.add("add-${segment.sn}") }
        }
        manager.put("s1", segment(1, 100))
        manager.put("s2", segment(2, 100))
        assertFalse(manager.isFull)
        manager.put("s3", segment(3, 100))
        assertTrue(manager.isFull)
        assertEquals(listOf("add-1", "memory-1", "add-2", "memory-2", "add-3"), events)
        assertTrue(manager.contains("s1"))
        manager.put("s4", segment(4, 100))
        assertEquals(listOf("memory-3", "disk-1", "add-4"), events.takeLast(3))
        assertFalse(manager.contains("s1"))
        // s2, now on disk, reads back intact as 100 bytes of 2.
        assertArrayEquals(ByteArray(100) { 2 }, manager.get("s2")!!.buffer)
        manager.clear()
        assertNull(manager.get("s3"))
        // clear also deletes the files it wrote.
        assertTrue(dir.listFiles()!!.isEmpty())
        dir.deleteRecursively()
    }

    @Test
    fun waitersShareASegmentAndTimeOut() {
        val first = DownloadManager.obtain("w1")
        assertSame(first, DownloadManager.obtain("w1"))
        // obtain gives one shared waiter per key, and await returns null once its 50 ms pass
        // unanswered.
        assertNull(first.await(50))
        val seg = segment(1, 1)
        val second = DownloadManager.obtain("w1")
        // complete hands the segment to the waiter already given out for the key.
        DownloadManager.complete("w1", seg)
        assertSame(seg, second.await(50))
    }

    @Test
    fun chainAndContentRules() {
        // Capacity is 10. Six bytes fit, and 5 more would make 11, so they are refused. take(2)
        // leaves 4, appending 2 of 3 bytes makes 6, and take(100) returns those 6.
        val chain = ByteBufferChain(10)
        assertTrue(chain.append(byteArrayOf(1, 2, 3, 4, 5, 6), 6))
        assertFalse(chain.append(ByteArray(5), 5))
        assertArrayEquals(byteArrayOf(1, 2), chain.take(2))
        assertTrue(chain.append(byteArrayOf(7, 8, 9), 2))
        assertArrayEquals(byteArrayOf(3, 4, 5, 6, 7, 8), chain.take(100))
        assertEquals(0, chain.currentSize())

        // Zero length or an HTML type fails the content check.
        assertTrue(CommonUtils.isValidContent("video/mp2t", 10))
        assertFalse(CommonUtils.isValidContent("video/mp2t", 0))
        assertFalse(CommonUtils.isValidContent("text/html; charset=utf-8", 10))
    }

    @Test
    fun destroyerCacheKeepsThirteen() {
        val cache = DestroyerCache()
        val destroyed = ArrayList<String>()
        // Fourteen inserts leave 13 entries; the evicted one is destroyed and no longer in the
        // cache.
        for (i in 1..14) cache["k$i"] = object : Destroyer { override fun destroy() { destroyed.add("k$i") } }
        assertEquals(13, cache.items.size)
        assertEquals(1, destroyed.size)
        assertFalse(cache.contains(destroyed[0]))
    }
}
