package com.alravo.core.segment

import com.alravo.core.logger.CoreLogger
import java.io.File

/**
 * The cache of loaded segments, by segment id: memoryCount segments in memory and, with a disk
 * limit, those that leave memory in files under cachePath, up to diskLimit bytes. The oldest leave
 * first; a segment read back from disk returns to memory. The observer hears each add and removal.
 */
class SegmentManager(private val memoryCount: Int, private val diskLimit: Long, cachePath: String) {
    interface Observer {
        fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int)

        fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int)

        fun onSegmentAdded(segId: String, segment: SegmentBase)
    }

    @Volatile
    var observer: Observer? = null

    private val memory = LinkedHashMap<String, SegmentBase>()
    /** Segments on disk, oldest first, with their buffers dropped. */
    private val disk = LinkedHashMap<String, SegmentBase>()
    private var diskBytes = 0L
    private val dir = File(cachePath)

    /** No segment fits without another leaving. */
    val isFull: Boolean
        @Synchronized get() = if (diskLimit > 0) diskBytes >= diskLimit else memory.size >= memoryCount

    @Synchronized
    fun contains(segId: String) = memory.containsKey(segId) || disk.containsKey(segId)

    @Synchronized
    fun get(segId: String): SegmentBase? {
        memory[segId]?.let { return it }
        val segment = disk.remove(segId) ?: return null
        val file = fileOf(segId)
        diskBytes -= file.length()
        segment.buffer = try {
            file.readBytes()
        } catch (e: Exception) {
            CoreLogger.error("segment $segId unreadable: ${e.message}")
            null
        }
        file.delete()
        if (segment.buffer == null) {
            observer?.onDiskSegmentRemoved(segment.sn, segId, segment.level)
            return null
        }
        keep(segId, segment)
        return segment
    }

    @Synchronized
    fun put(segId: String, segment: SegmentBase) {
        keep(segId, segment)
        observer?.onSegmentAdded(segId, segment)
    }

    private fun keep(segId: String, segment: SegmentBase) {
        memory[segId] = segment
        while (memory.size > memoryCount) {
            val (oldId, old) = memory.entries.first()
            memory.remove(oldId)
            observer?.onMemorySegmentRemoved(old.sn, oldId, old.level)
            if (diskLimit > 0) toDisk(oldId, old)
        }
    }

    private fun toDisk(segId: String, segment: SegmentBase) {
        val data = segment.buffer ?: return
        try {
            dir.mkdirs()
            fileOf(segId).writeBytes(data)
        } catch (e: Exception) {
            CoreLogger.error("segment $segId not kept on disk: ${e.message}")
            return
        }
        segment.buffer = null
        disk[segId] = segment
        diskBytes += data.size
        while (diskBytes > diskLimit && disk.isNotEmpty()) {
            val (oldId, old) = disk.entries.first()
            disk.remove(oldId)
            val file = fileOf(oldId)
            diskBytes -= file.length()
            file.delete()
            observer?.onDiskSegmentRemoved(old.sn, oldId, old.level)
        }
    }

    private fun fileOf(segId: String) = File(dir, Md5Util.md5(segId))

    @Synchronized
    fun clear() {
        memory.clear()
        disk.keys.forEach { fileOf(it).delete() }
        disk.clear()
        diskBytes = 0
    }
}
