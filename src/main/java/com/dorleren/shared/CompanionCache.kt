package com.dorleren.shared

/**
 * Process-wide memo of the companion loads, by key. A failed load is not stored, and the lock is
 * not held while a block runs, since the loads nest.
 */
object CompanionCache {
    private val values = HashMap<String, Any?>()

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> cached(key: String, force: Boolean = false, block: suspend () -> T): T {
        if (!force) synchronized(values) { if (values.containsKey(key)) return values[key] as T }
        val value = block()
        synchronized(values) { values[key] = value }
        return value
    }

    fun invalidateAll() = synchronized(values) { values.clear() }
}
