/*
 * Gives each place query its own SqlitePlaceObjectStore, opened with this context, and passes the
 * work to an ObjectPlacesProvider built over that store with the given load and report functions.
 * The one-shot search closes the store as soon as the search returns. The observed stream also
 * wraps the provider in RetryingPlacesProvider, and it opens the store only when collection
 * starts.
 */
package ru.syritro.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import ru.syritro.domain.Coordinate
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.PlaceSnapshot
import ru.syritro.domain.PlacesProvider
import ru.syritro.domain.RoadPlace

class FreshPlacesProvider(
    private val context: Context,
    private val load: suspend (List<PlaceCell>, Set<PlaceCategory>, Coordinate) -> LoadedPlaceObjects,
    private val report: (String) -> Unit = {},
) : PlacesProvider {
    override suspend fun findAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>,
    ): List<RoadPlace> = SqlitePlaceObjectStore(context, null).use { store ->
        ObjectPlacesProvider(store, load, report).findAlong(points, settlementPoints, categories)
    }

    // Because the flow is cold, each new collection opens a separate store.
    override fun observeAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>,
    ): Flow<PlaceSnapshot> = flow {
        // The store stays open for as long as the inner flow is being collected.
        SqlitePlaceObjectStore(context, null).use { store ->
            emitAll(
                RetryingPlacesProvider(ObjectPlacesProvider(store, load, report))
                    .observeAlong(points, settlementPoints, categories),
            )
        }
    }
}
