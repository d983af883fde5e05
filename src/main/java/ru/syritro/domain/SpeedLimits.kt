package ru.syritro.domain

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Returns a limit from a plain value; percentages, zones, lane-specific and variable values stay unknown. */
fun parseSpeedLimit(value: String?): Int? {
  val match = Regex("""^(\d+(?:\.\d+)?)\s*(km/h|kph|mph)?$""", RegexOption.IGNORE_CASE).matchEntire(value?.trim().orEmpty()) ?: return null
  // Miles per hour are converted to km/h, so "30 mph" gives 48.28 and rounds to 48.
  val number = match.groupValues[1].toDouble() * if (match.groupValues[2].equals("mph", true)) 1.609344 else 1.0
  // Zero and values above 300 count as unknown.
  return number.roundToInt().takeIf { it in 1..300 }
}
/**
 * A missing or non-finite speed never counts as speeding.
 */
fun isSpeeding(speedKmh: Double?, limit: Int?, allowance: Int): Boolean =
  speedKmh != null && speedKmh.isFinite() && limit != null && speedKmh > limit + allowance
/**
 * Smallest angle between two bearings, from 0 to 180; 350 and 10 give 20.
 */
private fun bearingDifference(a: Double, b: Double): Double = abs((a - b + 540.0) % 360.0 - 180.0)
fun currentSpeedLimit(roads: List<SpeedRoad>, position: Coordinate, bearing: Double?): Int? = roads
  .mapNotNull { road ->
    // Nearest usable segment of the road: distance in meters and whether travel goes along the geometry.
    var nearest: Pair<Double, Boolean>? = null
    for ((a, b) in road.geometry.zipWithNext()) {
      // Local flat projection around the position, in meters.
      val metersPerLongitude = cos(Math.toRadians(position.latitude)) * 111_195.0
      val x = (a.longitude - position.longitude) * metersPerLongitude
      val y = (a.latitude - position.latitude) * 111_195.0
      val dx = (b.longitude - a.longitude) * metersPerLongitude
      val dy = 111_195.0 * (b.latitude - a.latitude)
      // A squared length under 0.01 means a segment shorter than 0.1 m, which is skipped.
      val lengthSquared = dx * dx + dy * dy; if (lengthSquared < 0.01) continue
      val t = (-(x * dx + y * dy) / lengthSquared).coerceIn(0.0, 1.0); val distance = hypot(x + t * dx, y + t * dy)
      val heading = (Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0; val forward = bearing?.let { bearingDifference(it, heading) <= 90.0 } ?: true
      // Segments more than 45 degrees off the bearing in both directions are skipped.
      if (bearing?.let { minOf(bearingDifference(it, heading), bearingDifference(it, (heading + 180.0) % 360.0)) > 45.0 } == true) continue
      if (bearing != null && (road.tags["oneway"] in listOf("yes", "1", "true") && !forward || road.tags["oneway"] == "-1" && forward)) continue
      // On a tie, the earlier segment is kept.
      if (nearest != null && !(distance < nearest.first)) continue
      nearest = distance to forward
    }
    val (distance, forward) = nearest ?: return@mapNotNull null
    if (distance > 30.0) return@mapNotNull null
    // Conditional, lane and variable limits leave the limit unknown, except maxspeed:variable=no.
    val hasUnsupportedMaxspeedTag = road.tags.any { (key, value) -> key.startsWith("maxspeed") && (key.contains("conditional") || key.contains("lanes") || key.contains("variable") && value != "no") }
    val plainLimit = parseSpeedLimit(road.tags["maxspeed"])
    val limit = when {
      hasUnsupportedMaxspeedTag -> null
      // Without a bearing the direction is unknown, so both directions must agree.
      bearing == null && (road.tags.containsKey("maxspeed:forward") || road.tags.containsKey("maxspeed:backward")) -> {
        val forwardLimit = if (road.tags.containsKey("maxspeed:forward")) parseSpeedLimit(road.tags["maxspeed:forward"]) else plainLimit
        val backwardLimit = if (road.tags.containsKey("maxspeed:backward")) parseSpeedLimit(road.tags["maxspeed:backward"]) else plainLimit
        forwardLimit.takeIf { it == backwardLimit }
      }
      else -> {
        val key = if (forward) "maxspeed:forward" else "maxspeed:backward"
        if (road.tags.containsKey(key)) parseSpeedLimit(road.tags[key]) else plainLimit
      }
    }
    // Roads without a known limit still compete, so they can make the result ambiguous.
    distance to limit
  }
  .sortedBy { it.first }
  // Ambiguous when another road within 8 m of the nearest one has a different limit.
  .let { candidates -> candidates.firstOrNull()?.takeUnless { closest -> candidates.any { it != closest && it.first <= closest.first + 8.0 && it.second != closest.second } }?.second }
