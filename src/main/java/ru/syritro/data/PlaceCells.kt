/*
 * Turns a path into a deduplicated list of grid cells. Each leg is cut into short samples, and
 * each sample is widened into a latitude and longitude box. The box is then mapped to row and
 * column indices, and split in two where it crosses the antimeridian.
 */
package ru.syritro.data

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import ru.syritro.domain.Coordinate
import ru.syritro.domain.distanceMeters

// Collects the 0.25° grid cells covering the radius (plus a margin) around points
// sampled every 1.5 km along the given path.
fun placeCells(points: List<Coordinate>, radius: Double): List<PlaceCell> {
    // Insertion order is kept while cells shared by neighbouring samples are stored once.
    val result = LinkedHashSet<PlaceCell>()
    val sampled = ArrayList<Coordinate>()
    points.firstOrNull()?.let(sampled::add)
    points.zipWithNext().forEach { (from, to) ->
        var delta = to.longitude - from.longitude
        if (delta > 180.0) delta -= 360.0
        if (delta < -180.0) delta += 360.0
        // At least one step, so repeated points still add a sample; 4 km gives ceil(2.67) = 3.
        val steps = ceil(distanceMeters(from, to) / 1_500.0).toInt().coerceAtLeast(1)
        require(steps <= 20_000) { "Слишком длинный участок поиска" }
        for (index in 1..steps) {
            sampled +=
                Coordinate(
                    latitude = from.latitude + (to.latitude - from.latitude) * index / steps,
                    longitude = (from.longitude + delta * index / steps + 540.0) % 360.0 - 180.0,
                )
        }
    }
    sampled.forEach { point ->
        require(
            point.latitude.isFinite() && point.latitude in -90.0..90.0 &&
                point.longitude.isFinite() && point.longitude in -180.0..180.0
        )
        // Metres become degrees at 110 km per degree. The longitude span is widened by the cosine
        // at the farthest latitude, which is capped near the pole to avoid dividing by zero.
        val paddedRadius = radius + 800.0
        val latSpan = paddedRadius / 110_000.0
        val farthest = min(abs(point.latitude) + latSpan, 89.9)
        val lonSpan = latSpan / cos(Math.toRadians(farthest)).coerceAtLeast(0.001)
        val rows = floor((point.latitude - latSpan + 90.0) / PlaceCell.SIZE).toInt().coerceIn(0, 719)..
            floor((point.latitude + latSpan + 90.0) / PlaceCell.SIZE).toInt().coerceIn(0, 719)
        val ranges = when {
            lonSpan >= 180.0 -> listOf(-180.0 to 180.0)
            point.longitude - lonSpan < -180.0 -> listOf(-180.0 to point.longitude + lonSpan, point.longitude - lonSpan + 360.0 to 180.0)
            point.longitude + lonSpan > 180.0 -> listOf(point.longitude - lonSpan to 180.0, -180.0 to point.longitude + lonSpan - 360.0)
            else -> listOf(point.longitude - lonSpan to point.longitude + lonSpan)
        }
        ranges.forEach { (west, east) ->
            rows.forEach { row ->
                val firstColumn = floor((west + 180.0) / PlaceCell.SIZE).toInt().coerceIn(0, 1439)
                val lastColumn = floor((east + 180.0) / PlaceCell.SIZE).toInt().coerceIn(0, 1439)
                for (column in firstColumn..lastColumn) {
                    result += PlaceCell(row, column)
                }
            }
        }
        // Checked after each sample, so an oversized area fails early.
        require(result.size <= 4_096) { "Слишком большая территория поиска" }
    }
    return result.toList()
}
