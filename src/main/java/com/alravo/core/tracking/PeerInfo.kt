package com.alravo.core.tracking

/**
 * A peer that another peer knows of, from a PEERS message.
 */
data class PeerInfo(val id: String?)
