/*
 * A lazily created pool, shared by the whole process, of three daemon threads that never keep the
 * JVM alive; while all three are busy, further tasks wait in an unbounded queue.
 */
package com.alravo.core.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The shared pool for the schedulers' periodic work.
 */
class FixedThreadPool private constructor() {
    private val pool: ExecutorService = Executors.newFixedThreadPool(THREADS) { r ->
        Thread(r, "alravo-pool").apply { isDaemon = true }
    }

    fun execute(task: Runnable) = pool.execute(task)

    companion object {
        private const val THREADS = 3
        private val shared by lazy { FixedThreadPool() }

        @JvmStatic
        fun getInstance(): FixedThreadPool = shared
    }
}
