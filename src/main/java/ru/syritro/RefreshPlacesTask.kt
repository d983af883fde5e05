package ru.syritro

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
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
        kotlinx.coroutines.coroutineScope {
    val resolutionVersion = Ref.IntRef()
    val resolvedVersion = Ref.IntRef()
    // Starts below any version, so the first check never counts as already resolved.
    resolvedVersion.element = -1
    val lastData = Ref.ObjectRef<PlaceSnapshot?>()
    val resolverJob = Ref.ObjectRef<Job?>()
    val resolver = UpcomingPlaces(
        accessRouter(),
        0L,
        roadCards.poiAccess.enabled,
        { item ->
            diagnostics.add(item)
            if (item.startsWith("PERF_")) {
                Log.i("PoputiPerf", item)
            }
        }
    )
    // Only one resolver runs at a time; it keeps going until the newest data version is resolved.
    fun startResolution() {
        // A running loop re-reads the version on each pass, so a bumped version needs no second
        // job.
        if (resolverJob.element?.isActive == true) return
        resolverJob.element = launch {
            var failureStreak = 0
            while (isActive && resolvedVersion.element != resolutionVersion.element) {
                val version = resolutionVersion.element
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
                val failed = Ref.BooleanRef()
                resolver.resolveAll(
                    progress,
                    from,
                    candidates,
                    enabled,
                    maxDetour,
                    depths.windows(progress.totalMeters - from.meters),
                    { category, upcoming, error ->
                        failed.element = failed.element || error != null
                        // Results from an older version are dropped so they never overwrite places
                        // from a newer snapshot.
                        if (resolutionVersion.element == version) {
                            roadCards.resolved(category, upcoming, error)
                            roadCards.render(origin?.let { progress.project(it) } ?: from)
                        }
                    }
                )
                resolvedVersion.element = version
                // Backs off only when no newer data has arrived; otherwise the loop resolves the
                // new version at once.
                if (failed.element && resolutionVersion.element == version) {
                    failureStreak++
                    val seconds = RetryingPlacesProvider.retrySeconds(failureStreak)
                    diagnostics.add(
                        "Не удалось проверить часть подъездов; автоматический повтор через $seconds с."
                    )
                    var remaining = seconds
                    // Waits `seconds` one-second steps, and stops early when a newer version
                    // arrives or the job is cancelled.
                    while (isActive && resolutionVersion.element == version && remaining-- > 0) delay(1_000)
                    // Forces the same version through another pass once the wait ends, even if no
                    // new snapshot arrives.
                    resolvedVersion.element = -1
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
        if (lastData.element != snapshot) {
            lastData.element = snapshot
            roadPlaces = snapshot.places
            roadCards.show(snapshot)
            resolutionVersion.element++
        }
        startResolution()
    }
        }
    } catch (cancelled: kotlinx.coroutines.CancellationException) {
        // Rethrown so cancelling the scope is not reported as a search error.
        throw cancelled
    } catch (error: Exception) {
        diagnostics.add("Поиск завершился ошибкой: ${error.message}. Это не означает отсутствие объектов.")
        objectStatusText = "Не удалось обновить объекты"
        roadCards.objectDataStatus(objectStatusText)
        roadCards.render(origin?.let { progress.project(it) })
    }
}
