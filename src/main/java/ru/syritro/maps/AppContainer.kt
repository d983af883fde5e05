/*
 * Builds every provider the app uses from one Activity and a ProviderConfig: the map view, OSRM
 * routing, speed limits and a layered places pipeline. The public places provider wraps offline
 * packages around a retrying online provider, which picks between the SQLite object cache and a
 * fresh Overpass load. The "use_local_cache" preference decides that choice and defaults to true.
 * Every places layer reports into one shared PlacesDiagnostics. Calling close releases the offline
 * packages and the object store.
 */
package ru.syritro.maps

import android.app.Activity
import android.util.Log

import ru.syritro.data.CacheModePlacesProvider
import ru.syritro.data.FreshPlacesProvider
import ru.syritro.data.ObjectPlacesProvider
import ru.syritro.data.OfflinePackages
import ru.syritro.data.OfflinePlacesProvider
import ru.syritro.data.OsrmRoutingProvider
import ru.syritro.data.OverpassPlacesProvider
import ru.syritro.data.OverpassSpeedLimitProvider
import ru.syritro.data.RetryingPlacesProvider
import ru.syritro.data.SqlitePlaceObjectStore
import ru.syritro.domain.PlacesDiagnostics
import ru.syritro.domain.PlacesProvider
import ru.syritro.domain.RoutingProvider
import ru.syritro.domain.SpeedLimitProvider

/** Центральная точка создания зависимостей. */
class AppContainer(
    activity: Activity,
    config: ProviderConfig = ProviderConfig(),
) {
    val map: MapProvider = OpenMapProvider(activity, config.styleUrl)
    val routing: RoutingProvider = OsrmRoutingProvider(config.routingUrl)
    val placesDiagnostics = PlacesDiagnostics()
    private val overpass = OverpassPlacesProvider(config.placesUrl, placesDiagnostics::add)
    private val objectStore = SqlitePlaceObjectStore(activity.applicationContext)
    private val placePreferences = activity.getSharedPreferences("road_cards", Activity.MODE_PRIVATE)
    /**
     * The cache gets the same overpass::loadCells loader as the fresh path, so both share one
     * Overpass client and its diagnostics.
     */
    private val cachedPlaces =
        ObjectPlacesProvider(objectStore, overpass::loadCells, placesDiagnostics::add)
    internal val offlinePackages = OfflinePackages(activity.applicationContext)
    /**
     * The cache flag sits in a lambda instead of being read once here, so a later preference
     * change reaches the provider without rebuilding the container.
     */
    private val onlinePlaces: PlacesProvider = RetryingPlacesProvider(
        CacheModePlacesProvider(
            cached = cachedPlaces,
            direct = FreshPlacesProvider(
                context = activity.applicationContext,
                load = overpass::loadCells,
                report = placesDiagnostics::add,
            ),
            useLocalCache = { placePreferences.getBoolean("use_local_cache", true) },
        ),
    )
    /**
     * Every message goes to diagnostics. Messages starting with "PERF_" are also logged at info
     * level under the "PoputiPerf" tag.
     */
    val places: PlacesProvider = OfflinePlacesProvider(
        packages = offlinePackages,
        online = onlinePlaces,
        report = { message ->
            placesDiagnostics.add(message)
            if (message.startsWith("PERF_")) Log.i("PoputiPerf", message)
        },
    )
    val speedLimits: SpeedLimitProvider = OverpassSpeedLimitProvider(overpass)

    /**
     * Clears only the object-store cache layer. Offline packages stay untouched.
     */
    suspend fun clearPlaceCache() {
        cachedPlaces.clearCache()
    }

    /**
     * Releases the two resources this container opened itself: the offline packages, then the
     * SQLite store.
     */
    fun close() {
        offlinePackages.close()
        objectStore.close()
    }
}
