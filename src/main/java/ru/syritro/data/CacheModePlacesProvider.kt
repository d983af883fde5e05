/*
 * Sends each place lookup to one of two providers, chosen by the useLocalCache callback at the
 * moment of the call, so a change to that setting takes effect on the next lookup. Both the
 * suspending search and the observed flow pass their arguments through unchanged.
 */
package ru.syritro.data

import kotlinx.coroutines.flow.Flow
import ru.syritro.domain.Coordinate
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.PlaceSnapshot
import ru.syritro.domain.PlacesProvider
import ru.syritro.domain.RoadPlace

class CacheModePlacesProvider(
    private val cached: PlacesProvider,
    private val direct: PlacesProvider,
    private val useLocalCache: () -> Boolean
) : PlacesProvider {
    override suspend fun findAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>
    ): List<RoadPlace> = (if (useLocalCache()) cached else direct).findAlong(points, settlementPoints, categories)

    /**
     * The provider is picked once, when the flow is built, so a flow already returned keeps its
     * source even if the setting changes later.
     */
    override fun observeAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>
    ): Flow<PlaceSnapshot> = (if (useLocalCache()) cached else direct).observeAlong(points, settlementPoints, categories)
}
