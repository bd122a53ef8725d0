/*
 * Stores Destroyer objects by string key, caps the count at 13 and calls destroy on every entry it
 * evicts or removes. Every method locks the instance, but items returns the live map without that
 * lock.
 */
package com.alravo.core.p2p

import java.util.concurrent.ConcurrentHashMap

class DestroyerCache {
    private val destroyers = ConcurrentHashMap<String, Destroyer>()

    val items: Map<String, Destroyer>
        get() = destroyers

    @Synchronized
    fun contains(key: String): Boolean {
        return destroyers.containsKey(key)
    }

    @Synchronized
    operator fun set(key: String, destroyer: Destroyer) {
        destroyers[key] = destroyer
        // Keep at most 13 entries, destroying the ones that are dropped
        if (destroyers.size > 13) {
            do {
                // The victim is whichever key the ConcurrentHashMap enumeration yields first. That
                // order follows hashing, not insertion, so the entry just added can be the one
                // evicted.
                val toBeDeleted = destroyers.keys().nextElement()
                destroyers[toBeDeleted]?.let {
                    it.destroy()
                    destroyers.remove(toBeDeleted)
                }
            } while (destroyers.size > 13)
        }
    }

    @Synchronized
    operator fun get(key: String): Destroyer? {
        return destroyers[key]
    }

    @Synchronized
    fun remove(key: String) {
        // Removing a key that is absent does nothing and calls no destroy.
        destroyers[key]?.run {
            destroy()
            destroyers.remove(key)
        }
    }
}
