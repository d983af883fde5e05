/*
 * Fetches the drivable roads within 800 metres of a position from Overpass and turns each returned
 * way into a SpeedRoad built from its point list and its tags. It builds an Overpass QL query from
 * a highway-class regular expression and the coordinates, and sends it through the shared client.
 * It parses the "elements" array on the IO dispatcher.
 */
package ru.syritro.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.syritro.domain.Coordinate
import ru.syritro.domain.SpeedLimitProvider
import ru.syritro.domain.SpeedRoad

class OverpassSpeedLimitProvider(private val client: OverpassPlacesProvider) : SpeedLimitProvider {
    override suspend fun roadsAround(position: Coordinate): List<SpeedRoad> = withContext(Dispatchers.IO) {
        // The pattern is anchored at both ends, so only these exact highway values match, and ones
        // such as "footway" or "motorway_junction" do not.
        val regexp =
            "^(motorway|trunk|primary|secondary|tertiary|unclassified|residential|service|living_street|" +
                "motorway_link|trunk_link|primary_link|secondary_link|tertiary_link)$"
        // "out body geom" asks Overpass to put each way's tags and its inline lat/lon geometry
        // into the reply, so nodes need no second lookup.
        val query =
            "[out:json][timeout:15];" +
                "way[\"highway\"~\"$regexp\"](around:800,${position.latitude},${position.longitude});" +
                "out body geom;"
        val elements = client.request(query).getJSONArray("elements")
        (0 until elements.length()).mapNotNull { index ->
            val way = elements.getJSONObject(index)
            // A way with no geometry or no tags is dropped rather than failing the whole list,
            // while a point that lacks lat or lon still throws.
            val geometry = way.optJSONArray("geometry") ?: return@mapNotNull null
            val points = (0 until geometry.length()).map { i ->
                val point = geometry.getJSONObject(i)
                Coordinate(point.getDouble("lat"), point.getDouble("lon"))
            }
            val tags = way.optJSONObject("tags") ?: return@mapNotNull null
            // A road needs at least two points to form a segment, so a one-point way is skipped.
            if (points.size < 2) return@mapNotNull null
            // Every tag is copied as a string key/value map, with no filtering by tag name.
            SpeedRoad(points, tags.keys().asSequence().associateWith { tags.getString(it) })
        }
    }
}
