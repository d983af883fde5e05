package ru.syritro.domain

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

private val settlementWhitespace = Regex("\\s+")

// Normalised name for comparing settlements: trimmed, lowercased, ё folded into е and
// whitespace collapsed; null when there is no name or it is blank.
fun RoadPlace.settlementNameKey(): String? =
    name?.trim()?.lowercase()?.replace('ё', 'е')?.replace(settlementWhitespace, " ")?.ifEmpty { null }

/**
 * Settlements with the same name whose positions are closer than this are treated as one.
 */
private const val SAME_SETTLEMENT_DISTANCE_METERS = 150.0

fun sameSettlement(first: RoadPlace, second: RoadPlace): Boolean {
    if (first.category != PlaceCategory.SETTLEMENT || second.category != PlaceCategory.SETTLEMENT) return false
    if (first.id == second.id) return true
    // Two unnamed settlements never match unless their ids are equal.
    if (first.settlementNameKey() == null || first.settlementNameKey() != second.settlementNameKey()) return false
    // Either side's boundary containing the other's position is enough; otherwise positions must
    // be under 150 m apart.
    return (first.boundary != null && first.boundary == second.boundary) ||
        first.boundary?.contains(second.position) == true ||
        second.boundary?.contains(first.position) == true ||
        distanceMeters(first.position, second.position) < SAME_SETTLEMENT_DISTANCE_METERS
}

/**
 * Keeps one entry per settlement, preferring places with a boundary. A duplicate is merged
 * into the kept entry, which takes the smallest capital level of the two.
 */
fun distinctSettlements(places: List<RoadPlace>): List<RoadPlace> {
    val kept = mutableListOf<RoadPlace>()
    val byName = mutableMapOf<String, MutableList<Int>>()
    val byId = mutableMapOf<Any?, Int>()
    places
        .filter { it.category == PlaceCategory.SETTLEMENT }
        .sortedBy { it.boundary == null }
        .forEach { place ->
            val nameKey = place.settlementNameKey()
            // Only the first matching kept entry with the same name key is taken.
            val existing = nameKey?.let { key -> byName[key]?.firstOrNull { sameSettlement(kept[it], place) } }
            // If both an id match and a name match exist, the earlier kept entry gets the merge.
            val index = listOfNotNull(byId[place.id], existing).minOrNull()
            if (index == null) {
                byId[place.id] = kept.size
                if (nameKey != null) byName.getOrPut(nameKey) { mutableListOf() }.add(kept.size)
                kept.add(place)
            } else {
                // Only capitalLevel changes; null is ignored, so 3 and null gives 3, and 3 and 1
                // gives 1.
                kept[index] = kept[index].copy(
                    capitalLevel = listOfNotNull(kept[index].capitalLevel, place.capitalLevel).minOrNull(),
                )
            }
        }
    return kept
}

/**
 * For a settlement with a boundary, the place is put where the route first enters the boundary
 * within the look-ahead window. A settlement without a boundary is projected onto the route
 * by its position.
 */
fun settlementEntry(
    progress: RouteProgress,
    from: RouteProjection,
    place: RoadPlace,
    lookAheadMeters: Double,
    vertices: List<RouteProjection>? = null,
): UpcomingPlace? {
    val boundary = place.boundary ?: run {
        val projection = progress.project(place.position)
        // Only announced between 100 m ahead and the look-ahead distance, and at most 500 m off the route.
        if (projection.meters <= from.meters + 100 ||
            projection.meters > from.meters + lookAheadMeters ||
            projection.offsetMeters > 500.0
        ) return null
        // The place is moved to its projection on the route.
        return UpcomingPlace(place.copy(position = projection.position), projection.meters, projection.seconds, 0.0, 0.0, projection.meters, SettlementArrival.APPROXIMATE)
    }
    // Already inside the boundary, so there is no entry ahead to announce.
    if (boundary.contains(from.position)) return null

    // Use the caller's vertices if given, otherwise take those within the look-ahead window.
    val points = vertices ?: progress.verticesBetween(from.meters, from.meters + lookAheadMeters)
    for (index in 1 until points.size) {
        val at = points[index - 1]
        val to = points[index]
        // Skip segments outside the boundary's bounding box.
        if (max(at.position.latitude, to.position.latitude) < boundary.south ||
            min(at.position.latitude, to.position.latitude) > boundary.north ||
            max(at.position.longitude, to.position.longitude) < boundary.west ||
            min(at.position.longitude, to.position.longitude) > boundary.east
        )
            continue

        val deltaLongitude = to.position.longitude - at.position.longitude
        val deltaLatitude = to.position.latitude - at.position.latitude
        // Between two boundary crossings the segment stays either inside or outside,
        // so the midpoint of each piece tells whether that piece is in the settlement.
        val cuts = mutableListOf(0.0, 1.0)
        (boundary.outers + boundary.inners).forEach { ring ->
            ring.zipWithNext().forEach { (a, b) ->
                val edgeLongitude = b.longitude - a.longitude
                val edgeLatitude = b.latitude - a.latitude
                val denominator = deltaLongitude * edgeLatitude - deltaLatitude * edgeLongitude
                // Parallel or nearly parallel edges give no single crossing and are skipped.
                if (abs(denominator) < 1e-14) return@forEach
                val offsetLongitude = a.longitude - at.position.longitude
                val offsetLatitude = a.latitude - at.position.latitude
                // alongSegment is the fraction along the route segment and alongEdge the fraction
                // along the ring edge; both within 0..1 means they cross.
                val alongSegment = (offsetLongitude * edgeLatitude - offsetLatitude * edgeLongitude) / denominator
                val alongEdge = (offsetLongitude * deltaLatitude - offsetLatitude * deltaLongitude) / denominator
                if (alongSegment in 0.0..1.0 && alongEdge in 0.0..1.0) cuts.add(alongSegment)
            }
        }

        // A crossing at a vertex shared by two edges appears twice.
        val distinct = cuts.distinct().sorted()
        distinct.zipWithNext().forEach { (low, high) ->
            if (high - low < 1e-10) return@forEach
            if (!boundary.contains(settlementEntryPoint(at.position, deltaLatitude, deltaLongitude, (low + high) / 2))) return@forEach
            // Linear along the segment: at 1000 m, to 1400 m, low 0.25 gives 1100 m.
            val meters = at.meters + (to.meters - at.meters) * low
            // An entry at or behind the current position is not announced.
            if (meters <= from.meters + 1) return null
            val seconds = at.seconds + (to.seconds - at.seconds) * low
            return UpcomingPlace(
                // The place is moved to the entry point on the boundary.
                place.copy(position = settlementEntryPoint(at.position, deltaLatitude, deltaLongitude, low)),
                meters,
                seconds,
                0.0,
                0.0,
                meters,
                SettlementArrival.BOUNDARY,
            )
        }
    }
    // No part of the route within the window lies inside the boundary.
    return null
}

// Point at the given fraction of the segment starting at `from`, in plain latitude/longitude.
private fun settlementEntryPoint(from: Coordinate, deltaLatitude: Double, deltaLongitude: Double, fraction: Double) =
    Coordinate(
        latitude = from.latitude + deltaLatitude * fraction,
        longitude = from.longitude + deltaLongitude * fraction,
    )
