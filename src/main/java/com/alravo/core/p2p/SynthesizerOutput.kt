package com.alravo.core.p2p

/**
 * What an assembled segment came from: packets and bytes from peers, and bytes over HTTP.
 */
data class SynthesizerOutput(val p2pPackets: Int, val httpBytes: Int, val p2pBytes: Int)
