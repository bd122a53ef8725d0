/*
 * Keeps data channels in a concurrent string-keyed map. Each read of channels or activeChannels
 * builds a fresh list, and activeChannels keeps only the channels whose isReady returns true.
 */
package com.alravo.core.p2p

import java.util.concurrent.ConcurrentHashMap

class DataChannelRegistry {
    val channelMap: MutableMap<String, DataChannel> = ConcurrentHashMap()

    val channels: MutableList<DataChannel>
        get() = ArrayList(channelMap.values)

    val activeChannels: ArrayList<DataChannel>
        get() = ArrayList<DataChannel>(30).apply {
            channelMap.values.forEach {
                if (it.isReady()) {
                    add(it)
                }
            }
        }
}
