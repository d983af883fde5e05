package ru.syritro.data

import org.json.JSONArray
import org.json.JSONObject
import ru.syritro.domain.Coordinate
import ru.syritro.domain.SettlementBoundary

/**
 * Each point is written as a [latitude, longitude] pair; decodeBoundaryRings reads index 0 as
 * latitude, so both sides must keep this order.
 */
private fun encodeBoundaryRings(value: List<List<Coordinate>>): JSONArray = JSONArray().also { rings ->
    value.forEach { ring ->
        rings.put(
            JSONArray().also { points ->
                ring.forEach { point -> points.put(JSONArray().put(point.latitude).put(point.longitude)) }
            },
        )
    }
}

internal fun encodeBoundary(boundary: SettlementBoundary): String =
    JSONObject()
        .put("outers", encodeBoundaryRings(boundary.outers))
        .put("inners", encodeBoundaryRings(boundary.inners))
        .toString()

private fun decodeBoundaryRings(json: JSONObject, name: String): List<List<Coordinate>> = json.getJSONArray(name).let { rings ->
    (0 until rings.length()).map { ringIndex ->
        val ring = rings.getJSONArray(ringIndex)
        (0 until ring.length()).map { pointIndex ->
            val point = ring.getJSONArray(pointIndex)
            Coordinate(point.getDouble(0), point.getDouble(1))
        }
    }
}

/**
 * Both "outers" and "inners" must be present or getJSONArray throws; empty ring lists round-trip
 * as [].
 */
internal fun decodeBoundary(value: String): SettlementBoundary = JSONObject(value).let { json ->
    SettlementBoundary(decodeBoundaryRings(json, "outers"), decodeBoundaryRings(json, "inners"))
}
