/*
 * Measures progress along a route's polyline. The constructor builds cumulative distance and
 * duration arrays, indexed by vertex. project snaps any coordinate to its nearest segment, and at
 * interpolates the position for a given distance. corridor, verticesBetween and candidates are
 * built on those two. To speed up projection, segments are grouped into blocks of 64 with lon/lat
 * bounding boxes, and a block is skipped when its box lies farther away than the best match found
 * so far.
 */
package ru.syritro.domain

import kotlin.math.cos
import kotlin.math.hypot

class RouteProgress(val route: Route) {
    private val points = route.geometry
    private val distances = DoubleArray(points.size)
    private val durations = DoubleArray(points.size)
    /**
     * Segment i joins points[i-1] and points[i], so each box also takes in the vertex before the
     * slice. For example, 130 points give blocks covering segments 1..64, 65..128 and 129..129.
     */
    private val projectionBlocks = (1 until points.size).chunked(PROJECTION_BLOCK_SIZE).map { slice ->
        val bounds = points.subList(slice.first() - 1, slice.last() + 1)
        ProjectionBlock(
            slice.first(),
            slice.last(),
            bounds.minOf { it.longitude },
            bounds.minOf { it.latitude },
            bounds.maxOf { it.longitude },
            bounds.maxOf { it.latitude }
        )
    }

    init {
        require(points.size >= 2)
        // Per-segment distances and durations come from the route when they match the geometry;
        // otherwise the route totals are apportioned by straight-line segment lengths.
        val geometric = (1 until points.size).map { distanceMeters(points[it - 1], points[it]) }
        // The floor of 1.0 prevents division by zero when every point coincides; all apportioned
        // segment values then become 0.
        val total = geometric.sum().coerceAtLeast(1.0)
        for (i in 1 until points.size) {
            // Index 0 stays 0, so distances[i] is the meters from the start up to vertex i. For
            // example, straight-line lengths of 100 and 300 with a route distance of 800 give
            // segments of 200 and 600, and cumulative values 0, 200, 800.
            distances[i] = distances[i - 1] + if (route.segmentDistances.size == points.size - 1)
                route.segmentDistances[i - 1] else geometric[i - 1] * route.distanceMeters / total
            durations[i] = durations[i - 1] + if (route.segmentDurations.size == points.size - 1)
                route.segmentDurations[i - 1] else geometric[i - 1] * route.durationSeconds / total
        }
    }

    val totalMeters get() = distances.last()

    fun project(point: Coordinate): RouteProjection {
        // Equirectangular approximation of meters per degree around the point's latitude.
        val metersPerLon = 111_195.0 * cos(Math.toRadians(point.latitude))
        val metersPerLat = 111_195.0
        // Each value is the scaled distance from the point to a block's bounding box, or 0 when
        // the point is inside it. No segment in the block can be closer than this.
        val blockDistance = DoubleArray(projectionBlocks.size) { index ->
            val block = projectionBlocks[index]
            val dx = when {
                point.longitude < block.west -> block.west - point.longitude
                point.longitude > block.east -> point.longitude - block.east
                else -> 0.0
            } * metersPerLon
            val dy = when {
                point.latitude < block.south -> block.south - point.latitude
                point.latitude > block.north -> point.latitude - block.north
                else -> 0.0
            } * metersPerLat
            hypot(dx, dy)
        }
        var best: RouteProjection? = null
        var bestSegment = Int.MAX_VALUE
        fun visit(blockIndex: Int) {
            val block = projectionBlocks[blockIndex]
            val known = best
            // The small tolerance lets a block whose box distance equals the best offset still be
            // scanned, so it can win an equal-offset tie.
            if (known != null && blockDistance[blockIndex] > known.offsetMeters + 1e-6) return
            for (segment in block.start..block.end) {
                val a = points[segment - 1]
                val b = points[segment]
                val ax = (a.longitude - point.longitude) * metersPerLon
                val ay = (a.latitude - point.latitude) * metersPerLat
                val bx = (b.longitude - a.longitude) * metersPerLon
                val by = (b.latitude - a.latitude) * metersPerLat
                val length2 = bx * bx + by * by
                val t = if (length2 < 1e-3) 0.0 else (-(ax * bx + ay * by) / length2).coerceIn(0.0, 1.0)
                val offset = hypot(ax + bx * t, ay + by * t)
                val currentBest = best
                // A strictly smaller offset wins. On an exact tie, the lower segment index wins,
                // so the result does not depend on block visiting order.
                if (currentBest != null && !(offset < currentBest.offsetMeters) &&
                    (offset != currentBest.offsetMeters || segment >= bestSegment)
                ) continue
                val position = Coordinate(
                    a.latitude + (b.latitude - a.latitude) * t,
                    a.longitude + (b.longitude - a.longitude) * t
                )
                best = RouteProjection(
                    position,
                    distances[segment - 1] + (distances[segment] - distances[segment - 1]) * t,
                    durations[segment - 1] + (durations[segment] - durations[segment - 1]) * t,
                    offset
                )
                bestSegment = segment
            }
        }
        // Scanning the nearest block first sets a tight best offset early, which lets the check in
        // visit prune most other blocks.
        val first = blockDistance.indices.minBy { blockDistance[it] }
        visit(first)
        blockDistance.indices.forEach { if (it != first) visit(it) }
        // Never null, because the first visit starts with no best and each block holds at least
        // one segment.
        return best!!
    }

    fun at(meters: Double): RouteProjection {
        val target = meters.coerceIn(0.0, totalMeters)
        // A linear scan for the first vertex at or past the target. For example, with distances 0,
        // 200, 800 and a target of 500, it picks segment 2 with t = 300/600 = 0.5.
        val segment = (1 until points.size).firstOrNull { distances[it] >= target } ?: points.lastIndex
        // A zero-length segment yields its start vertex rather than dividing by zero.
        val t = if (distances[segment] == distances[segment - 1]) 0.0
        else (target - distances[segment - 1]) / (distances[segment] - distances[segment - 1])
        val a = points[segment - 1]
        val b = points[segment]
        return RouteProjection(
            Coordinate(
                a.latitude + (b.latitude - a.latitude) * t,
                a.longitude + (b.longitude - a.longitude) * t
            ),
            target,
            durations[segment - 1] + (durations[segment] - durations[segment - 1]) * t,
            0.0
        )
    }

    // Positions sampled every 1.5 km along the route from fromMeters, capped at the route's end.
    fun corridor(fromMeters: Double, lengthMeters: Double = 100_000.0): List<Coordinate> {
        // If fromMeters exceeds the route length, end falls below it, the loop is skipped and only
        // the two clamped ends are returned. From 0 on a 4000 m route, samples land at 0, 1500,
        // 3000 and 4000.
        val end = minOf(totalMeters, fromMeters + lengthMeters)
        return buildList {
            add(at(fromMeters).position)
            val step = 1_500.0
            var meters = fromMeters + step
            while (meters < end) {
                add(at(meters).position)
                meters += step
            }
            add(at(end).position)
        }
    }

    // Route vertices strictly inside the span, bracketed by interpolated points at both ends.
    fun verticesBetween(startMeters: Double, endMeters: Double): List<RouteProjection> {
        val start = startMeters.coerceIn(0.0, totalMeters)
        // Clamping end to at least start turns a reversed span into a single point at start.
        val end = endMeters.coerceIn(start, totalMeters)
        return buildList {
            add(at(start))
            // Vertices exactly at either end are excluded, because the interpolated endpoints
            // already stand there.
            for (i in points.indices) if (distances[i] > start && distances[i] < end) {
                add(RouteProjection(points[i], distances[i], durations[i], 0.0))
            }
            if (end > start) add(at(end))
        }
    }

    /**
     * Returns places of the given category ahead of from, ordered by distance along the route.
     * Each rejection is passed to report with the place label and a reason: within 100 m ahead of
     * from or behind it, beyond the look-ahead window, or farther than 3.5 km (settlements) or 5
     * km (others) from the route.
     */
    fun candidates(
        places: List<RoadPlace>,
        category: PlaceCategory,
        from: RouteProjection,
        lookAheadMeters: Double = 100_000.0,
        report: (String) -> Unit = {}
    ): List<Pair<RoadPlace, RouteProjection>> =
        places.filter { it.category == category }
            .map { it to project(it.position) }
            .filter { (place, projection) ->
                val rejection = when {
                    projection.meters <= from.meters + 100 -> "позади или в первых 100 м"
                    projection.meters > from.meters + lookAheadMeters -> "за пределами окна"
                    projection.offsetMeters >
                        if (category == PlaceCategory.SETTLEMENT) 3_500.0 else 5_000.0 -> "вне полосы поиска"
                    else -> null
                }
                rejection?.let { report("${place.diagnosticLabel()}: отсеян — $it") }
                rejection == null
            }
            .sortedBy { it.second.meters }
            .fold(mutableListOf<Pair<RoadPlace, RouteProjection>>()) { result, candidate ->
                val duplicate = result.any { (place, _) ->
                    distanceMeters(place.position, candidate.first.position) <
                        (if (category == PlaceCategory.SETTLEMENT) 1_500 else 75) &&
                        (place.brand ?: place.name) == (candidate.first.brand ?: candidate.first.name)
                }
                if (duplicate) {
                    report("${candidate.first.diagnosticLabel()}: отсеян — близкий дубль")
                } else {
                    result.add(candidate)
                }
                result
            }

    /**
     * Covers segments start..end, with the longitude and latitude extremes of their vertices.
     */
    private data class ProjectionBlock(
        val start: Int,
        val end: Int,
        val west: Double,
        val south: Double,
        val east: Double,
        val north: Double
    )

    private companion object {
        const val PROJECTION_BLOCK_SIZE = 64
    }
}
