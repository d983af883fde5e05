/*
 * Throttles and caches multi-point routing requests to a delegate, while two-point route calls
 * pass straight through. routeThrough holds one mutex for the whole call, so lookups, the wait and
 * delegate requests run one at a time; a miss waits intervalMillis, asks the delegate, then stores
 * the result in an LRU map of at most 256 routes. Timing lines go to report.
 */
package ru.syritro.domain

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccessRoutingCache(
    private val delegate: RoutingProvider,
    var intervalMillis: Long = 1_100L,
    private val wait: suspend (Long) -> Unit = { delay(it) },
    private val report: (String) -> Unit = {},
) : RoutingProvider {
    private val mutex = Mutex()
    private val routes = LinkedHashMap<List<Coordinate>, Route>()

    override suspend fun route(origin: Coordinate, destination: Coordinate): Route =
        delegate.route(origin, destination)

    override suspend fun routeThrough(points: List<Coordinate>): Route {
        val queued = System.nanoTime()
        mutex.withLock {
            val started = System.nanoTime()
            report("PERF_ACCESS_START queue_ms=${(started - queued) / 1_000_000}")
            // Copying the list keeps the key fixed even if the caller later changes the list it
            // passed.
            val key = points.toList()
            // Re-inserting a hit moves it to the end, so the map keeps least recently used entries first.
            routes.remove(key)?.let {
                routes[key] = it
                report("PERF_ACCESS cache=hit queue_ms=${(started - queued) / 1_000_000}")
                return it
            }
            // A negative interval counts as zero, so there is no wait.
            val waitMs = intervalMillis.coerceAtLeast(0L)
            wait(waitMs)
            val request = System.nanoTime()
            val route = try {
                delegate.routeThrough(key)
            } catch (error: Throwable) {
                report("PERF_ACCESS cache=miss queue_ms=${(started - queued) / 1_000_000} throttle_ms=$waitMs network_ms=${(System.nanoTime() - request) / 1_000_000}")
                throw error
            }
            report("PERF_ACCESS cache=miss queue_ms=${(started - queued) / 1_000_000} throttle_ms=$waitMs network_ms=${(System.nanoTime() - request) / 1_000_000}")
            // Needs at least one leg per consecutive point pair (3 points need 2 legs); otherwise
            // this throws and nothing is cached.
            check(route.legs.size >= key.size - 1) { "Сервис маршрутов не вернул подъезд к объекту" }
            routes[key] = route
            // Evict least recently used routes beyond 256 entries.
            while (routes.size > 256) routes.remove(routes.keys.first())
            return route
        }
    }
}
