package com.alravo.core.p2p

/**
 * Forward and reverse sources for one segment. isEmpty is true only when neither is set.
 */
data class TargetPeers(
  var forwardPeer: DataChannel?,
  var reversePeer: DataChannel?,
  var prefetchTimeout: Boolean = false,
) {

  val isEmpty: Boolean
    get() = forwardPeer == null && reversePeer == null
}
