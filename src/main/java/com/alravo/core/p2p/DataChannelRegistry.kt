package com.alravo.core.p2p

import java.util.concurrent.ConcurrentHashMap

class DataChannelRegistry {
    val channelMap: MutableMap<String, DataChannel> = ConcurrentHashMap()

    fun getChannels(): MutableList<DataChannel> {
        // The list is a copy, so later map changes don't affect it.
        return ArrayList(channelMap.values)
    }

    fun getActiveChannels(): ArrayList<DataChannel> {
        // 30 is only the starting capacity. Readiness is checked at iteration time.
        return ArrayList<DataChannel>(30).apply {
            channelMap.values.forEach {
                if (it.isReady()) {
                    add(it)
                }
            }
        }
    }
}
