/*
 * Holds a settlement area as closed outer rings minus inner rings and answers point membership.
 * Construction validates the rings, then precomputes a bounding box and one ring index per ring;
 * contains first rejects by the box, then rejects edge points, then tests the rings.
 */
package ru.syritro.domain

data class SettlementBoundary(
    val outers: List<List<Coordinate>>,
    val inners: List<List<Coordinate>> = emptyList(),
) {
    init {
        // Needs at least one outer ring, and every ring closed, with at least four points.
        require(
            outers.isNotEmpty() &&
                (outers + inners).all { ring -> ring.size >= 4 && ring.first() == ring.last() },
        )
    }

    /**
     * The bounding box uses outer rings only, because inner rings lie within them.
     */
    val south = outers.flatten().minOf { it.latitude }
    val north = outers.flatten().maxOf { it.latitude }
    val west = outers.flatten().minOf { it.longitude }
    val east = outers.flatten().maxOf { it.longitude }
    private val outerIndex = outers.map(::IndexedRing)
    private val innerIndex = inners.map(::IndexedRing)

    operator fun contains(point: Coordinate): Boolean {
        if (point.latitude !in south..north || point.longitude !in west..east) return false
        // A point on any edge, outer or inner, counts as outside.
        if (outerIndex.any { it.onEdge(point) } || innerIndex.any { it.onEdge(point) }) return false
        // The point must be inside at least one outer ring and inside no inner ring.
        return outerIndex.any { it.inside(point) } && innerIndex.none { it.inside(point) }
    }
}
