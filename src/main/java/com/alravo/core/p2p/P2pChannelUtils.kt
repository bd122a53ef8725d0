/*
 * Shared helpers for peer data channels: a Handler on the main looper, splitting a byte array into
 * ByteBuffers of at most CHUNK_SIZE bytes, and choosing a TargetPeers pair from groups of
 * channels. Pair choice reads only the first element of each group.
 */
package com.alravo.core.p2p

import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer

object P2pChannelUtils {

    const val CHUNK_SIZE = 64000

    val mainHandler = Handler(Looper.getMainLooper())

    // Splits the data into buffers of at most CHUNK_SIZE bytes, each ready for reading
    fun splitBuffer(buffer: ByteArray): List<ByteBuffer> {
        val length = buffer.size
        val chunks = mutableListOf<ByteBuffer>()
        // For example, 150000 bytes gives chunkCount 2 and remainingLength 22000, so the buffers
        // hold 64000, 64000 and 22000 bytes. An empty array yields an empty list.
        val chunkCount = length / CHUNK_SIZE
        val remainingLength = length % CHUNK_SIZE
        var startPos = 0
        repeat(chunkCount) {
            chunks.add(ByteBuffer.allocate(CHUNK_SIZE).apply {
                put(buffer, startPos, CHUNK_SIZE)
                flip()
            })
            startPos += CHUNK_SIZE
        }
        if (remainingLength > 0) {
            chunks.add(ByteBuffer.allocate(remainingLength).apply {
                put(buffer, startPos, remainingLength)
                flip()
            })
        }
        return chunks
    }

    fun createRandomPair(target: DataChannel): TargetPeers {
        // Math.random gives roughly even odds: the target goes in the second slot, or in the first
        // slot with false passed as the third argument.
        return if (Math.random() > 0.5) TargetPeers(null, target) else TargetPeers(target, null, false)
    }

    fun createPair(
        completeGroup: List<DataChannel>, forwardGroup: List<DataChannel>,
        reverseGroup: List<DataChannel>
    ): TargetPeers {
        return if (completeGroup.size == 1) {
            if (forwardGroup.isNotEmpty()
                && reverseGroup.isNotEmpty()
            ) {
                // On equal weights the else branch runs, pairing the complete channel with the
                // first reverse channel.
                if (forwardGroup[0].weight > reverseGroup[0].weight)
                    TargetPeers(forwardGroup[0], completeGroup[0])
                else
                    TargetPeers(completeGroup[0], reverseGroup[0])

            } else if (forwardGroup.isNotEmpty()) {
                TargetPeers(forwardGroup[0], completeGroup[0])
            } else if (reverseGroup.isNotEmpty()) {
                TargetPeers(completeGroup[0], reverseGroup[0])
            } else {
                createRandomPair(completeGroup[0])
            }
        } else {
            // With zero or several complete channels, completeGroup is ignored, and either slot is
            // null when its group is empty.
            TargetPeers(forwardGroup.firstOrNull(), reverseGroup.firstOrNull())
        }
    }
}
