/*
 * The result of one load: its places, cached areas, and whether loading finished.
 */
package ru.syritro.data

import ru.syritro.domain.RoadPlace

data class LoadedPlaceObjects(
    val places: List<RoadPlace>,
    val areas: List<CachedPlaceArea> = emptyList(),
    val complete: Boolean = true,
)
