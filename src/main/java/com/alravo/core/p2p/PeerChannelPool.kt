/*
 * Keeps a queue of pre-created PeerChannel objects, each with a random ten-character id. The pool
 * is filled to poolSize at construction only when ICE preflight is enabled. takeChannel pops the
 * head and adds one new channel whenever fewer than five remain; if the queue is empty it creates
 * a channel directly. refill closes every queued channel before creating a full new set.
 */
package com.alravo.core.p2p

import java.util.Random
import java.util.concurrent.ConcurrentLinkedQueue

class PeerChannelPool(private val config: P2pConfig, private val poolSize: Int) {
    private val channels = ConcurrentLinkedQueue<PeerChannel>()

    init {
        if (config.isICEPreflight) {
            refill()
        }
    }

    @Synchronized
    fun hasPendingData(): Boolean {
        if (channels.isEmpty()) {
            return false
        }
        // Only the head channel's pendingData is checked, and a null pendingData counts as empty.
        return channels.firstOrNull()?.pendingData?.size ?: 0 > 0
    }

    @Synchronized
    fun refill() {
        clearChannels()
        repeat(poolSize) { channels.add(createChannel()) }
    }

    @Synchronized
    fun takeChannel(): PeerChannel {
        if (channels.isEmpty()) {
            return createChannel()
        }
        val channel = channels.poll()
        if (channels.size < 5) {
            channels.add(createChannel())
        }
        return channel
    }

    @Synchronized
    fun clearChannels() {
        channels.forEach { it.close() }
        channels.clear()
    }

    fun createChannel(): PeerChannel {
        val length = 10
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val sb = StringBuilder(length)
        val random = Random()
        repeat(length) {
            sb.append(chars[random.nextInt(chars.length)])
        }
        val randomId = sb.toString()
        return PeerChannel(randomId, true, null, config.iceServers)
    }
}
