/*
 * Fills in label metadata for route places: a settlement gets the smallest capital level among
 * matching settlement records, and any other place lacking a locality gets the one settlement name
 * whose boundary contains it. The boundary grid is built lazily on the first lookup and shared by
 * all later lookups. refreshLabelMetadata later copies these values onto an upcoming place by id.
 */
package ru.syritro.domain

import kotlin.math.floor

/**
 * The result keeps the input order and size; when resolveLocality is given, it decides the
 * locality and may call or skip the grid lookup it receives.
 */
internal fun List<RoadPlace>.enrichPlaceLabels(
    settlements: List<RoadPlace>,
    resolveLocality: ((RoadPlace, () -> String?) -> String?)? = null
): List<RoadPlace> {
    // Every settlement is a candidate, so a place may also fall inside the area of a settlement
    // that lies elsewhere along the route.
    val administrativeCandidates = settlements.filter { it.category == PlaceCategory.SETTLEMENT }
    val candidatesByName = administrativeCandidates.groupBy { it.settlementNameKey() }
    val candidatesById = administrativeCandidates.groupBy { it.id }
    // A coarse grid over the settlement boundaries limits the boundary checks per place;
    // areas covering too many cells are kept aside and checked for every place.
    val gridCellDegrees = 0.05
    val gridBuckets = mutableMapOf<Long, MutableList<RoadPlace>>()
    val oversizedAreas = mutableListOf<RoadPlace>()
    val gridPrepared = lazy {
        fun x(longitude: Double) = floor(longitude / gridCellDegrees).toInt()
        fun y(latitude: Double) = floor(latitude / gridCellDegrees).toInt()
        // Cell Y goes in the high 32 bits and cell X, masked to 32 bits, in the low ones, so a
        // negative X cannot spill into Y; the lookup below repeats this formula and must stay in
        // step.
        fun key(cellX: Int, cellY: Int) = (cellY.toLong() shl 32) xor (cellX.toLong() and 0xffff_ffffL)
        for (candidate in administrativeCandidates) {
            val bounds = candidate.boundary ?: continue
            val minX = x(bounds.west); val maxX = x(bounds.east)
            val minY = y(bounds.south); val maxY = y(bounds.north)
            // Example: a box from 37.0° to 40.0° on both axes covers 61 × 61 = 3721 cells, which
            // is above 2048, so it goes to oversizedAreas.
            if ((maxX - minX + 1L) * (maxY - minY + 1L) > 2_048) { oversizedAreas.add(candidate); continue }
            for (cellY in minY..maxY) for (cellX in minX..maxX) gridBuckets.getOrPut(key(cellX, cellY)) { mutableListOf() }.add(candidate)
        }
    }
    return map { place ->
        if (place.category == PlaceCategory.SETTLEMENT) {
            val sameNameCandidates = place.settlementNameKey()?.let(candidatesByName::get).orEmpty()
            val sameOsmCandidates = candidatesById[place.id].orEmpty()
            // A record matched by both name and id appears twice here, which is harmless because
            // only the minimum is kept.
            val capitalLevel = (sameNameCandidates + sameOsmCandidates)
                .filter { sameSettlement(place, it) }
                .mapNotNull(RoadPlace::capitalLevel)
                .minOrNull()
            place.copy(capitalLevel = listOfNotNull(place.capitalLevel, capitalLevel).minOrNull())
        } else place.takeIf { !it.locality.isNullOrBlank() } ?: run {
            // The settlement index is built only once a label is actually computed.
            val label = { gridPrepared.value; val cellX = floor(place.position.longitude / gridCellDegrees).toInt()
                val cellY = floor(place.position.latitude / gridCellDegrees).toInt()
                (gridBuckets[(cellY.toLong() shl 32) xor (cellX.toLong() and 0xffff_ffffL)].orEmpty() + oversizedAreas)
                    .filter { it.boundary?.contains(place.position) == true }
                    .mapNotNull { it.name?.trim()?.takeIf(String::isNotEmpty) }.distinct().singleOrNull() }
            // The label is null when no boundary contains the point or when the containing areas
            // carry different names.
            place.copy(locality = if (resolveLocality == null) label() else resolveLocality(place, label))
        }
    }
}

/**
 * The smaller capital level wins, and source locality and kilometer replace the current ones only
 * when they are non-null; an unknown id returns the place unchanged.
 */
internal fun UpcomingPlace.refreshLabelMetadata(sources: Map<String, RoadPlace>): UpcomingPlace = sources[place.id]?.let { source ->
    copy(place = place.copy(
        capitalLevel = listOfNotNull(place.capitalLevel, source.capitalLevel).minOrNull(),
        locality = source.locality ?: place.locality,
        roadKilometer = source.roadKilometer ?: place.roadKilometer
    ))
} ?: this
