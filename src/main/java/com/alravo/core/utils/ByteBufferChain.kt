package com.alravo.core.utils

/**
 * A byte queue of fixed capacity: bytes are appended at the end and taken from the front.
 */
class ByteBufferChain(capacity: Int) {
    private val data = ByteArray(capacity)
    private var size = 0

    /**
     * Appends the first len bytes; false, with nothing appended, when they don't fit.
     */
    fun append(bytes: ByteArray, len: Int): Boolean {
        if (len < 0 || len > bytes.size || size + len > data.size) return false
        System.arraycopy(bytes, 0, data, size, len)
        size += len
        return true
    }

    fun currentSize(): Int = size

    /**
     * Removes and returns the first n bytes, or all of them when fewer are held.
     */
    fun take(n: Int): ByteArray {
        val count = minOf(n, size)
        val out = data.copyOf(count)
        System.arraycopy(data, count, data, 0, size - count)
        size -= count
        return out
    }
}
