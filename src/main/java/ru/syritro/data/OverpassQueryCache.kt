/*
 * Caches query responses in memory, keyed by query text, with expiry times and least-recently-used
 * eviction. All access is serialised by one mutex, and load also runs under that mutex, so
 * concurrent callers wait while a miss is being fetched.
 */
package ru.syritro.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OverpassQueryCache(private val now: () -> Long = { System.nanoTime() / 1_000_000 }) {
    private val mutex = Mutex()
    private val entries = LinkedHashMap<String, Entry>()

    // The Boolean from load marks an empty result, which is kept for a shorter time.
    suspend fun get(query: String, hit: () -> Unit = {}, load: suspend () -> Pair<String, Boolean>): String = mutex.withLock {
        entries.entries.removeAll { it.value.expires <= now() }
        // Removing and reinserting a hit moves it to the end of the map, so the first key is
        // always the least recently used.
        entries.remove(query)?.let { entry ->
            entries[query] = entry
            hit()
            return entry.body
        }
        val (body, empty) = load()
        // Two bytes per UTF-16 char.
        val footprint = 2L * (body.length + query.length)
        // A body too large to fit is still returned but never stored.
        if (footprint <= MAX_BYTES) {
            entries[query] = Entry(body, now() + if (empty) EMPTY_TTL else DATA_TTL)
            // The oldest entries are evicted until at most 64 remain and their combined footprint
            // is within MAX_BYTES.
            while (entries.size > 64 || entries.entries.sumOf { 2L * (it.key.length + it.value.body.length) } > MAX_BYTES) {
                entries.remove(entries.keys.first())
            }
        }
        body
    }

    private data class Entry(val body: String, val expires: Long)

    companion object { const val DATA_TTL = 24 * 3_600_000L; const val EMPTY_TTL = 15 * 60_000L; private const val MAX_BYTES = 16L * 1024 * 1024 }
}
