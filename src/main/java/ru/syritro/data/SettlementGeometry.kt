/*
 * Builds a settlement boundary from a JSON element with lat/lon point lists, either on the element
 * itself or on its members. Pieces are split into outer and inner parts by role and stitched into
 * closed rings, and null is returned when any needed piece is missing or left unjoined.
 */
package ru.syritro.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.syritro.domain.Coordinate
import ru.syritro.domain.SettlementBoundary

/**
 * Yields null for a missing array and for any malformed point, so one bad point discards the whole
 * piece.
 */
private fun JSONArray?.toCoordinates(): List<Coordinate>? = runCatching {
    val source = this ?: return null
    (0 until source.length()).map { index ->
        val point = source.getJSONObject(index)
        Coordinate(point.getDouble("lat"), point.getDouble("lon"))
    }
}.getOrNull()

/**
 * Chains pieces that share an end point, reversing a piece that runs the other way, so A-B, C-B
 * and C-A become A-B-C-A. Chains that stay open or have fewer than four points are dropped.
 */
private fun List<List<Coordinate>>.closedRings(): List<List<Coordinate>> {
    val pending = filter { it.size >= 2 }.toMutableList()
    val closed = mutableListOf<List<Coordinate>>()
    while (pending.isNotEmpty()) {
        val current = pending.removeAt(0).toMutableList()
        while (current.first() != current.last()) {
            val nextIndex = pending.indexOfFirst { candidate ->
                candidate.first() == current.last() || candidate.last() == current.last()
            }
            if (nextIndex < 0) break
            val candidate = pending.removeAt(nextIndex)
            val oriented = if (candidate.first() == current.last()) candidate else candidate.reversed()
            current.addAll(oriented.drop(1))
        }
        if (current.size >= 4 && current.first() == current.last()) closed += current
    }
    return closed
}

@Throws(JSONException::class)
fun settlementBoundary(element: JSONObject): SettlementBoundary? {
    val outerParts = mutableListOf<List<Coordinate>>()
    val innerParts = mutableListOf<List<Coordinate>>()
    element.optJSONArray("geometry").toCoordinates()?.let(outerParts::add)
    val members = element.optJSONArray("members")
    if (members != null) {
        for (index in 0 until members.length()) {
            val member = members.getJSONObject(index)
            val points = member.optJSONArray("geometry").toCoordinates()
            if (points == null) {
                // A way or relation that belongs to the boundary but has no usable geometry makes
                // it incomplete, while other members are skipped.
                if (member.optString("type") in listOf("way", "relation") &&
                    member.optString("role") in listOf("outer", "inner", "")
                ) return null
                continue
            }
            when (member.optString("role")) {
                "outer", "" -> outerParts += points
                "inner" -> innerParts += points
            }
        }
    }
    val outer = outerParts.closedRings()
    val holes = innerParts.closedRings()
    // A piece of n points has n-1 segments and joining keeps that count, so in the example above 3
    // segments go in and 3 must come out.
    val expectedOuterSegments = outerParts.sumOf { it.size - 1 }
    val expectedInnerSegments = innerParts.sumOf { it.size - 1 }
    // Every input segment must end up in a closed ring, otherwise the boundary is incomplete.
    if (outer.isEmpty() ||
        outer.sumOf { it.size - 1 } != expectedOuterSegments ||
        holes.sumOf { it.size - 1 } != expectedInnerSegments
    ) return null
    return SettlementBoundary(outer, holes)
}
