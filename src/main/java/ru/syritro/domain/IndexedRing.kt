/*
 * Answers whether a point lies inside one ring of coordinates or on its boundary, treating each
 * consecutive pair of points as a segment. The blocks are built once in the constructor, and both
 * queries use their bounding boxes to skip most segments. The ring is closed only if its last
 * point repeats the first. A ring with fewer than two points has no blocks, so both queries return
 * false.
 */
package ru.syritro.domain

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class IndexedRing(private val ring: List<Coordinate>) {

    // Segments grouped by 64 with their bounding boxes, so most blocks can be skipped quickly
    private val blocks: List<Block> = (1 until ring.size).chunked(64).map { indexes ->
        val points = ring.subList(indexes.first() - 1, indexes.last() + 1)
        Block(
            indexes.first(),
            indexes.last(),
            points.minOf { it.longitude },
            points.minOf { it.latitude },
            points.maxOf { it.longitude },
            points.maxOf { it.latitude }
        )
    }

    fun onEdge(point: Coordinate): Boolean {
        for (block in blocks) {
            if (point.latitude !in block.south..block.north || point.longitude !in block.west..block.east) continue
            for (i in block.start..block.end) {
                val a = ring[i - 1]
                val b = ring[i]
                val cross = (b.longitude - a.longitude) * (point.latitude - a.latitude) -
                    (b.latitude - a.latitude) * (point.longitude - a.longitude)
                // A near-zero cross product means the point is collinear with a and b. The range
                // checks keep it between the endpoints rather than on the line's extension.
                if (abs(cross) < 1e-12 &&
                    point.longitude in min(a.longitude, b.longitude)..max(a.longitude, b.longitude) &&
                    point.latitude in min(a.latitude, b.latitude)..max(a.latitude, b.latitude)
                ) {
                    return true
                }
            }
        }
        return false
    }

    // Ray casting: counts segment crossings of a ray going towards increasing longitude
    fun inside(point: Coordinate): Boolean {
        var inside = false
        for (block in blocks) {
            // Only latitude is filtered because the ray can cross segments at any longitude.
            if (point.latitude !in block.south..block.north) continue
            for (i in block.start..block.end) {
                val a = ring[i - 1]
                val b = ring[i]
                // The strict comparison counts a vertex exactly at the point's latitude for only
                // one of its two segments. It also skips horizontal segments, so the division
                // never divides by zero.
                if ((a.latitude > point.latitude) != (b.latitude > point.latitude) &&
                    point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) /
                    (b.latitude - a.latitude) + a.longitude
                ) {
                    inside = !inside
                }
            }
        }
        return inside
    }

    private class Block(
        val start: Int,
        val end: Int,
        val west: Double,
        val south: Double,
        val east: Double,
        val north: Double
    )
}
