/*
 * Finds, for each requested place category, the nearest place ahead on the route that can really
 * be reached from it. resolveAll handles settlements first, using entry points computed over
 * shared route vertices. It then takes the other categories' geometric candidates from
 * RouteProgress and checks them through the routing provider, one candidate per category per
 * round. resolve wraps resolveAll for a single category and turns its error into an exception;
 * following keeps every acceptable place in a look-ahead window instead of stopping at the first.
 * Each routing check waits requestIntervalMillis first, and all diagnostics go through report.
 */
package ru.syritro.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * requestIntervalMillis is the pause before each routing request; checkAccess set to false accepts
 * candidates without any routing call; report receives diagnostic lines and ignores them by
 * default.
 */
class UpcomingPlaces(
    private val routing: RoutingProvider,
    private val requestIntervalMillis: Long = 1_100,
    private val checkAccess: Boolean = true,
    private val report: (String) -> Unit = {}
) {
    // Since resolveAll calls onResult exactly once per category, the callback fires once here; a
    // stored error is rethrown, otherwise the place or null is returned.
    suspend fun resolve(
        progress: RouteProgress,
        from: RouteProjection,
        places: List<RoadPlace>,
        category: PlaceCategory,
        maxDetourMeters: Double
    ): UpcomingPlace? {
        var best: UpcomingPlace? = null
        var failure: Exception? = null
        resolveAll(progress, from, places, setOf(category), maxDetourMeters) { _, place, error ->
            best = place
            failure = error
        }
        failure?.let { throw it }
        return best
    }

    // Calls onResult exactly once for every category in categories, and the settlement result
    // always comes before any other. Default search windows are 200,000 m for settlements and
    // 100,000 m for the rest.
    suspend fun resolveAll(
        progress: RouteProgress,
        from: RouteProjection,
        places: List<RoadPlace>,
        categories: Set<PlaceCategory>,
        maxDetourMeters: Double,
        searchDistances: Map<PlaceCategory, Double> = emptyMap(),
        onResult: suspend (PlaceCategory, UpcomingPlace?, Exception?) -> Unit
    ) {
        val resolveStart = System.nanoTime()
        if (PlaceCategory.SETTLEMENT in categories) {
            val start = System.nanoTime()
            val place = withContext(Dispatchers.Default) {
                val settlementDistance = searchDistances[PlaceCategory.SETTLEMENT] ?: 200_000.0
                // Route vertices for the whole window are computed once and shared by every
                // settlement check.
                val vertices = progress.verticesBetween(from.meters, from.meters + settlementDistance)
                // Of all settlements with an entry, the one with the smallest arrivalMeters wins;
                // if there are none, the result is null.
                places.asSequence()
                    .filter { it.category == PlaceCategory.SETTLEMENT }
                    .mapNotNull { settlement ->
                        val upcoming = settlementEntry(progress, from, settlement, settlementDistance, vertices)
                        // The reason only feeds the report line; when there is no entry, the when
                        // branches classify why, checking boundary cases before falling back to
                        // the settlement's projected point.
                        val reason = upcoming?.let {
                            "въезд/ориентир ${it.settlementArrival}, через ${(it.arrivalMeters - from.meters).toInt()} м; выбирается ближайший"
                        } ?: when {
                            settlement.boundary?.contains(from.position) == true ->
                                "отсеян — текущий населённый пункт"
                            settlement.boundary != null ->
                                "отсеян — нет входа внутрь границы в окне до цели"
                            else -> {
                                // Without a boundary, the projection tells whether the point lies
                                // within the first 100 m, past the window, or inside it but off
                                // the route.
                                val projection = progress.project(settlement.position)
                                val mode = when {
                                    projection.meters <= from.meters + 100 -> "ориентир позади/в первых 100 м"
                                    projection.meters > from.meters + settlementDistance -> "ориентир за окном поиска"
                                    else -> "ориентир дальше 500 м от маршрута (${projection.offsetMeters.toInt()} м)"
                                }
                                "отсеян — граница неизвестна; $mode"
                            }
                        }
                        report("${settlement.diagnosticLabel()}: $reason")
                        upcoming
                    }
                    .minByOrNull { it.arrivalMeters }
            }
            // Integer division truncates the nanosecond span to whole milliseconds.
            val settlementMs = ((System.nanoTime() - start) / 1_000_000)
            report("PERF_SETTLEMENT nearest_ms=$settlementMs input=${places.count { it.category == PlaceCategory.SETTLEMENT }}")
            report("SETTLEMENT: ${place?.settlementArrival ?: "подходящего въезда/ориентира нет"}")
            // Sent with a null error even when no settlement qualified.
            onResult(PlaceCategory.SETTLEMENT, place, null)
        }
        val candidateStart = System.nanoTime()
        // Maps each non-settlement category to a lazy iterator over its candidates. toMutableMap
        // keeps insertion order, so rounds visit categories in the order of categories, and
        // answered ones can be removed.
        val pending = withContext(Dispatchers.Default) {
            categories
                .filterNot { it == PlaceCategory.SETTLEMENT }
                .associateWith { category ->
                    progress.candidates(places, category, from, searchDistances[category] ?: 100_000.0, report).also {
                        report("$category: кандидатов после геометрии/дублей: ${it.size}")
                    }.iterator()
                }
                .toMutableMap()
        }
        val candidateMs = ((System.nanoTime() - candidateStart) / 1_000_000)
        report("PERF_CANDIDATES ms=$candidateMs input=${places.size} before_access_ms=${(System.nanoTime() - resolveStart) / 1_000_000}")
        // One candidate per category per round until every category has an answer.
        while (pending.isNotEmpty()) {
            // Iterating over a copy of the keys lets the loop remove categories without disturbing
            // the iteration.
            for (category in pending.keys.toList()) {
                // Checked before every candidate, because each evaluate call may pause and make a
                // network request.
                currentCoroutineContext().ensureActive()
                val iterator = pending.getValue(category)
                // A category whose candidates ran out gets a null place and no error.
                if (!iterator.hasNext()) {
                    report("$category: все кандидаты исчерпаны")
                    pending.remove(category)
                    onResult(category, null, null)
                    continue
                }
                val (place, projection) = iterator.next()
                try {
                    val candidate = evaluate(progress, from, place, projection, maxDetourMeters)
                    // A null means the candidate was rejected; the category stays pending and
                    // tries its next candidate next round. For example, if A is rejected and B
                    // accepted in round one, round two handles only A.
                    if (candidate != null) {
                        pending.remove(category)
                        onResult(category, candidate, null)
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    report("$category: ошибка запроса подъезда: ${error.message}")
                    pending.remove(category)
                    onResult(category, null, error)
                }
            }
        }
    }

    // Returns every acceptable place within lookAhead, deduplicated by place id and sorted by
    // arrival. Settlements need no routing check, and onProgress is not called for them. For other
    // categories every candidate is evaluated, and onProgress gets the current sorted list after
    // each one is accepted.
    suspend fun following(
        progress: RouteProgress,
        from: RouteProjection,
        places: List<RoadPlace>,
        category: PlaceCategory,
        maxDetourMeters: Double,
        lookAhead: Double,
        onProgress: suspend (List<UpcomingPlace>) -> Unit = {}
    ): List<UpcomingPlace> {
        val startedAt = System.nanoTime()
        val found = mutableListOf<UpcomingPlace>()
        if (category == PlaceCategory.SETTLEMENT) {
            found += withContext(Dispatchers.Default) {
                val vertices = progress.verticesBetween(
                    from.meters,
                    from.meters + lookAhead
                )
                buildList {
                    for (settlement in distinctSettlements(places)) {
                        // Stops the settlement scan promptly if the caller is cancelled.
                        ensureActive()
                        settlementEntry(
                            progress,
                            from,
                            settlement,
                            lookAhead,
                            vertices
                        )?.let(::add)
                    }
                }
            }
        } else {
        val candidates = withContext(Dispatchers.Default) {
            progress.candidates(places, category, from, lookAhead)
        }
        for ((place, projection) in candidates) {
            currentCoroutineContext().ensureActive()
            val item = evaluate(progress, from, place, projection, maxDetourMeters)
            if (item != null) {
                found += item
                // The list is deduplicated and re-sorted on each acceptance, so onProgress always
                // receives an ordered snapshot.
                onProgress(found.distinctBy { it.place.id }.sortedBy { it.arrivalMeters })
            }
        }
        }
        val perfMs = ((System.nanoTime() - startedAt) / 1_000_000)
        report("PERF_FOLLOWING $category total_ms=$perfMs input=${places.size} accepted=${found.size}")
        // distinctBy keeps the first item found for each id.
        return found.distinctBy { it.place.id }.sortedBy { it.arrivalMeters }
    }

    // Returns an accepted place or null if rejected; it throws when the router gives fewer than
    // two legs.
    private suspend fun evaluate(
        progress: RouteProgress,
        from: RouteProjection,
        place: RoadPlace,
        projection: RouteProjection,
        maxDetourMeters: Double
    ): UpcomingPlace? {
        // Without access checks, arrival is simply the place's projection onto the route, with
        // zero detour.
        if (!checkAccess) {
            report("${place.diagnosticLabel()}: рядом с маршрутом; подъезд и крюк не проверены")
            return UpcomingPlace(
                place = place,
                arrivalMeters = projection.meters,
                arrivalSeconds = projection.seconds,
                detourMeters = 0.0,
                detourSeconds = 0.0,
                routeMeters = projection.meters,
                accessChecked = false
            )
        }
        // The check window reaches 1,500 m each side of the projection, clamped to the current
        // position and the route end. For example, with the projection at 1,000 and from at 200,
        // before is at 200 and after is at 2,500.
        val before = progress.at((projection.meters - 1_500).coerceAtLeast(from.meters))
        val after = progress.at((projection.meters + 1_500).coerceAtMost(progress.totalMeters))
        report("${place.diagnosticLabel()}: запрос OSRM через объект для проверки подъезда")
        delay(requestIntervalMillis)
        val access = routing.routeThrough(listOf(before.position, place.position, after.position))
        // Two legs are expected, before to place and place to after; the first one gives the
        // arrival.
        if (access.legs.size < 2) {
            error("Сервис маршрутов не вернул подъезд к объекту")
        }
        val entryLeg = access.legs.first()
        // The detour is the routed distance minus the route distance across the window, never
        // below zero: 3,400 m routed over a 3,000 m window gives 400 m.
        val detour = (access.distanceMeters - (after.meters - before.meters)).coerceAtLeast(0.0)
        if (detour > maxDetourMeters) {
            report("${place.diagnosticLabel()}: отсеян — крюк ${detour.toInt()} м > ${maxDetourMeters.toInt()} м")
            return null
        }
        // Takes the position of the first maneuver whose instruction starts with the destination
        // phrase; if there is none, the 350 m check is skipped.
        val accessPoint = access.maneuvers.firstOrNull {
            it.instruction.startsWith("Место назначения")
        }?.position
        if (accessPoint != null && distanceMeters(accessPoint, place.position) > 350.0) {
            report("${place.diagnosticLabel()}: отсеян — привязка дороги дальше 350 м")
            return null
        }
        report(
            "${place.diagnosticLabel()}: выбран; через ${(before.meters + entryLeg.distanceMeters - from.meters).toInt()} м," +
                " крюк ${detour.toInt()} м; оставшиеся кандидаты категории не проверяются"
        )
        // Arrival is the window start plus the first leg's length and time, while routeMeters
        // keeps the plain projection.
        return UpcomingPlace(
            place = place,
            arrivalMeters = before.meters + entryLeg.distanceMeters,
            arrivalSeconds = before.seconds + entryLeg.durationSeconds,
            detourMeters = detour,
            detourSeconds = (access.durationSeconds - (after.seconds - before.seconds)).coerceAtLeast(0.0),
            routeMeters = projection.meters
        )
    }
}
