package com.alravo.core.abs

/**
 * A live playlist's text with its media sequence number.
 */
data class PlaylistEntry(val seq: Long, val data: String)
