/*
 * Receives the outcome of one HTTP request that fills a synthesizer's segment from lastIndex + 1
 * onward, and does nothing once the synthesizer is destroyed. onHeader checks the response size
 * against the segment and the expected range; a mismatch, like onFailure, reports
 * onSynthesizerError with both segments. onResponse splits the body into pieces and stores each
 * one only into an empty buffer slot.
 */
package com.alravo.core.p2p

import com.alravo.core.logger.CoreLogger
import com.alravo.core.segment.SegmentBase
import java.util.concurrent.atomic.AtomicInteger

internal class SynthesizerLoaderCallback(
  private val synthesizer: Synthesizer,
  val segment: SegmentBase,
  val requestId: Long,
  private val range: String,
  private val lastIndex: AtomicInteger,
  private val expectedSize: Int,
  private val startTime: Long
) : LoaderCallback {
  override fun onFailure(segId: String, code: Int, retry: Boolean) {
    if (synthesizer.destroyed) return
    synthesizer.listener.onSynthesizerError(synthesizer.segment, segment)
  }

  override fun onHeader(contentType: String, contentLength: Long, fileSize: Long) {
    if (synthesizer.destroyed) return
    var error = false
    if (contentLength.toInt() == synthesizer.segment.dataSize &&
      (fileSize == 0L || fileSize.toInt() == synthesizer.segment.dataSize)
    ) { // whole segment returned, pieces start again from the first one
      CoreLogger.warn("syn range request $requestId resp whole ts, range $range")
      lastIndex.set(-1)
    } else {
      // Otherwise a known file size that differs from the segment, or a body whose length is not
      // expectedSize, is logged; both checks run before a single error report.
      if (fileSize > 0 && fileSize.toInt() != synthesizer.segment.dataSize) {
        CoreLogger.error("onBodyStart fileSize $fileSize != ${synthesizer.segment.dataSize}")
        error = true
      }
      if (contentLength.toInt() != expectedSize) {
        CoreLogger.error("onBodyStart size $contentLength != expectedSize $expectedSize")
        error = true
      }
      if (error) {
        synthesizer.listener.onSynthesizerError(synthesizer.segment, segment)
      }
    }
  }

  override fun onResponse(httpPayload: ByteArray, contentType: String, downloadTime: Long) {
    if (synthesizer.destroyed) return
    // Speed is bytes per millisecond since startTime, with elapsed time held at 1 ms or more. The
    // average then keeps 40% old and 60% new, so 100 and 200 give 160.
    val speed = httpPayload.size / (System.currentTimeMillis() - startTime).toInt().coerceAtLeast(1)
    synthesizer.speedEstimator.apply {
      this.avgSpeed = (this.avgSpeed * 0.4 + speed * 0.6).toInt()
    }
    val bufArr = P2pChannelUtils.splitBuffer(httpPayload)
    var fromIndex = lastIndex.get() + 1
    for (buf in bufArr) {
      if (synthesizer.destroyed) {
        break
      }
      if (fromIndex > synthesizer.buffers.size - 1) {
        CoreLogger.error("fromIndex > bufArr size")
        break
      }
      if (synthesizer.buffers[fromIndex] == null) {
        // Slot fromIndex is passed to addPiece as fromIndex + 1; filled slots are skipped but
        // still advance the index.
        synthesizer.addPiece(false, fromIndex + 1, buf, false)
      } else {
        CoreLogger.warn("loadRemainBufferByHttp already has $fromIndex")
      }
      fromIndex++
    }
    synthesizer.httpCall = null
  }

}
