/*
 * Picks the scheduler subclass for a stream type, passing config, listener and the live flag
 * unchanged; HLS and DASH are supported and any other type throws RuntimeException.
 */
package com.alravo.core.p2p

import com.alravo.core.dash.DashScheduler
import com.alravo.core.hls.HlsScheduler
import com.alravo.core.tracking.StreamingType

object SchedulerFactory {

  @JvmStatic
  fun create(streamingType: StreamingType, config: P2pConfig, listener: P2pStatisticsListener?, live: Boolean): BtScheduler {
    return when (streamingType) {
      StreamingType.HLS -> HlsScheduler(config, listener, live)
      StreamingType.DASH -> DashScheduler(config, listener, live)
      else -> throw RuntimeException("Not yet implemented")
    }
  }
}
