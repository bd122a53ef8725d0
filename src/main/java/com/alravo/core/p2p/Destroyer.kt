package com.alravo.core.p2p

/**
 * Something that a DestroyerCache holds and releases when it drops it.
 */
interface Destroyer {
    fun destroy()
}
