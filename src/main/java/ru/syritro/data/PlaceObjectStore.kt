/*
 * Defines a cache of places keyed by grid cell and category. Callers check coverage per cell, read
 * stored places, and replace a batch of cells and categories with freshly fetched results.
 */
package ru.syritro.data

import org.json.JSONException
import ru.syritro.domain.Coordinate
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.RoadPlace
import ru.syritro.domain.enrichPlaceLabels

interface PlaceObjectStore {
    fun coverage(cell: PlaceCell, category: PlaceCategory): Coverage?

    fun read(cells: Collection<PlaceCell>, categories: Set<PlaceCategory>): List<RoadPlace>

    @Throws(JSONException::class)
    fun replace(
        cells: List<PlaceCell>,
        categories: Set<PlaceCategory>,
        places: List<RoadPlace>,
        fetched: Long,
        areas: List<CachedPlaceArea> = emptyList(),
        complete: Boolean = true,
    )

    fun clear()

    fun currentNames(point: Coordinate): Set<String>

    /**
     * The default delegates to the domain extension, so stores need not override it.
     */
    fun enrich(places: List<RoadPlace>, towns: List<RoadPlace>): List<RoadPlace> =
        places.enrichPlaceLabels(towns)
}
