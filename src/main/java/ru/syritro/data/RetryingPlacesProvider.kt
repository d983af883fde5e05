/*
 * Wraps another PlacesProvider so that observing places along a route keeps retrying until every
 * requested category is reported complete, while one-shot lookups pass straight through. Each pass
 * of the loop re-collects the delegate's flow and carries the last snapshot and the online ids
 * seen so far into the next pass. An error or an incomplete result leads to a per-second
 * countdown, then another pass.
 */
package ru.syritro.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import ru.syritro.domain.Coordinate
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.PlaceSnapshot
import ru.syritro.domain.PlacesProvider
import ru.syritro.domain.RoadPlace

class RetryingPlacesProvider(
    private val delegate: PlacesProvider,
    private val wait: suspend (Long) -> Unit = { delay(it) },
) : PlacesProvider {

    override suspend fun findAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>,
    ): List<RoadPlace> = delegate.findAlong(points, settlementPoints, categories)

    override fun observeAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>,
    ): Flow<PlaceSnapshot> = flow {
        var failures = 0
        val seenOnlineIds = linkedSetOf<String>()
        var lastSnapshot: PlaceSnapshot? = null
        while (currentCoroutineContext().isActive) {
            delegate.observeAlong(points, settlementPoints, categories)
                .catch { error ->
                    if (error is CancellationException) throw error
                    // A failed attempt does not end the flow: observers get the last good
                    // snapshot, or an empty one, and the loop retries.
                    emit((lastSnapshot ?: PlaceSnapshot(emptyList(), emptySet())).copy(refreshing = false))
                }
                .collect { snapshot ->
                    seenOnlineIds += snapshot.onlineIds
                    val ids = snapshot.places.map { it.id }.toSet()
                    // An id seen online in any attempt stays online, but only while the current
                    // snapshot still contains that place.
                    val updatedSnapshot = snapshot.copy(onlineIds = seenOnlineIds.intersect(ids))
                    lastSnapshot = updatedSnapshot
                    emit(updatedSnapshot)
                }
            val snapshot = lastSnapshot ?: PlaceSnapshot(emptyList(), emptySet())
            if (snapshot.completeCategories.containsAll(categories)) return@flow
            failures += 1
            var seconds = retrySeconds(failures)
            // Count the retry delay down one second at a time so observers can show it.
            while (seconds > 0) {
                emit(snapshot.copy(refreshing = false, retryInSeconds = seconds))
                wait(1000)
                // The injected wait may ignore cancellation, so cancellation is checked after each
                // tick.
                currentCoroutineContext().ensureActive()
                seconds -= 1
            }
        }
    }

    companion object {
        /**
         * Doubles from 5 seconds per failure, so 1 gives 5, 2 gives 10, 3 gives 20, 4 gives 40,
         * and 5 or more gives 80, which is capped to 60.
         */
        fun retrySeconds(failures: Int): Int = (5 shl (failures - 1).coerceIn(0, 4)).coerceAtMost(60)
    }
}
