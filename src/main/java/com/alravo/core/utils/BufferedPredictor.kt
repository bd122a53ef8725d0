package com.alravo.core.utils

/**
 * The buffered time assumed when the player reports none. Nothing is known of the player's buffer
 * then, so none is assumed, and a segment is loaded as if the buffer ran low.
 */
class BufferedPredictor private constructor() {
    fun predictBufferTime(): Long = 0

    companion object {
        private val shared by lazy { BufferedPredictor() }

        @JvmStatic
        fun getInstance(): BufferedPredictor = shared
    }
}
