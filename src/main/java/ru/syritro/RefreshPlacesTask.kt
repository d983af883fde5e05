/*
 * Keeps road place cards in step with a changing route by collecting place snapshots along the
 * route corridor and resolving them in the background. Each new snapshot replaces the place list,
 * shows it on the cards and bumps a version counter. At most one resolver coroutine is active at a
 * time, and it repeats until the counter it last finished matches the current one. Results from an
 * outdated pass are dropped. Failed passes are retried after a growing delay.
 */
package ru.syritro

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.syritro.data.RetryingPlacesProvider
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.PlaceFilters
import ru.syritro.domain.PlaceSearchDepths
import ru.syritro.domain.PlaceSnapshot
import ru.syritro.domain.PlacesDiagnostics
import ru.syritro.domain.RouteProgress
import ru.syritro.domain.RouteProjection
import ru.syritro.domain.UpcomingPlaces
import ru.syritro.domain.diagnosticLabel

internal suspend fun MainActivity.refreshPlacesTask(
    diagnostics: PlacesDiagnostics,
    progress: RouteProgress,
    from: RouteProjection,
    depths: PlaceSearchDepths,
    enabled: Set<PlaceCategory>,
    maxDetour: Double,
    filters: PlaceFilters
) {
    try {
        // The resolver is launched as a child of this scope, so an exception from collection
        // cancels it, and the scope does not return until it ends.
        coroutineScope {
    var resolutionVersion = 0
    // -1 means nothing has been resolved yet, and it is assigned again to force a retry pass.
    var resolvedVersion = -1
    var lastSnapshot: PlaceSnapshot? = null
    var resolverJob: Job? = null
    val resolver = UpcomingPlaces(
        accessRouter(),
        0L,
        roadCards.poiAccess.enabled,
        { message ->
            diagnostics.add(message)
            // Only messages with this prefix are also sent to the log.
            if (message.startsWith("PERF_")) {
                Log.i("PoputiPerf", message)
            }
        }
    )
    // Only one resolver runs at a time; it keeps going until the newest data version is resolved.
    fun startResolution() {
        // A snapshot arriving mid-pass only bumps the version. The running loop then sees, for
        // example, resolved 3 against current 4 and runs again.
        if (resolverJob?.isActive == true) return
        resolverJob = launch {
            var failureStreak = 0
            while (isActive && resolvedVersion != resolutionVersion) {
                val version = resolutionVersion
                val candidates = roadPlaces
                    .filter { place ->
                        val accepts = filters.accepts(place)
                        if (!accepts) {
                            diagnostics.add(
                                "${place.diagnosticLabel()}: сохранён в базе, отсеян настройками (АЗС с брендом: ${filters.brandedFuelOnly}, поселения: ${filters.settlement})"
                            )
                        }
                        accepts
                    }
                var failed = false
                // Windows are sized from the distance left to the route end.
                resolver.resolveAll(
                    progress,
                    from,
                    candidates,
                    enabled,
                    maxDetour,
                    depths.windows(progress.totalMeters - from.meters),
                    { category, upcoming, error ->
                        failed = failed || error != null
                        // Callbacks from a superseded pass are ignored, so stale results never
                        // overwrite newer cards.
                        if (resolutionVersion == version) {
                            roadCards.resolved(category, upcoming, error)
                            roadCards.render(origin?.let { progress.project(it) } ?: from)
                        }
                    }
                )
                resolvedVersion = version
                // A failed pass that was already superseded resets the streak instead of growing
                // it.
                if (failed && resolutionVersion == version) {
                    failureStreak++
                    val seconds = RetryingPlacesProvider.retrySeconds(failureStreak)
                    diagnostics.add(
                        "Не удалось проверить часть подъездов; автоматический повтор через $seconds с."
                    )
                    var remaining = seconds
                    // With seconds = 5 this waits up to five 1-second steps, stopping early when a
                    // new version arrives.
                    while (isActive && resolutionVersion == version && remaining-- > 0) delay(1_000)
                    resolvedVersion = -1
                } else {
                    failureStreak = 0
                }
            }
        }
    }
    providers.places.observeAlong(
        progress.corridor(from.meters, depths.poi.meters(progress.totalMeters - from.meters)),
        progress.corridor(
            from.meters,
            depths.settlements.meters(progress.totalMeters - from.meters)
        ),
        enabled
    ).collect { snapshot ->
        if (lastSnapshot != snapshot) {
            lastSnapshot = snapshot
            roadPlaces = snapshot.places
            roadCards.show(snapshot)
            resolutionVersion++
        }
        startResolution()
    }
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation keeps propagating instead of being reported as a search error.
        throw cancelled
    } catch (error: Exception) {
        diagnostics.add("Поиск завершился ошибкой: ${error.message}. Это не означает отсутствие объектов.")
        objectStatusText = "Не удалось обновить объекты"
        roadCards.objectDataStatus(objectStatusText)
        // Renders from the origin projected onto the route; with no origin, null is passed.
        roadCards.render(origin?.let { progress.project(it) })
    }
}
