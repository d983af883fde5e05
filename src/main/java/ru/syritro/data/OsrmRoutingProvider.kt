/*
 * Fetches a driving route from an OSRM-style HTTP service and turns the JSON reply into a domain
 * Route. Both entry points go through routeThrough, which builds a URL from the waypoints, sends a
 * blocking request on the IO dispatcher, and reads only the first returned route. That route's
 * GeoJSON line becomes the geometry. Each leg adds a RouteLeg, per-segment duration and distance
 * annotations, and one Maneuver per step with a Russian instruction.
 */
package ru.syritro.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.syritro.domain.Coordinate
import ru.syritro.domain.Maneuver
import ru.syritro.domain.ManeuverSymbol
import ru.syritro.domain.Route
import ru.syritro.domain.RouteLeg
import ru.syritro.domain.RoutingProvider

class OsrmRoutingProvider(private val endpoint: String) : RoutingProvider {
    override suspend fun route(origin: Coordinate, destination: Coordinate): Route =
        routeThrough(listOf(origin, destination))

    /**
     * Needs at least two points. Any HTTP, service or parse failure is thrown to the caller
     * instead of yielding a partial Route.
     */
    override suspend fun routeThrough(points: List<Coordinate>): Route = withContext(Dispatchers.IO) {
        require(points.size >= 2)
        // The service takes longitude before latitude, with points joined by semicolons, so two
        // waypoints become "lon1,lat1;lon2,lat2".
        val path = points.joinToString(";") { "${it.longitude},${it.latitude}" }
        // Trimming the trailing slash makes an endpoint given with or without one produce the same
        // request path.
        val url = URL("${endpoint.trimEnd('/')}/route/v1/driving/$path?overview=full&geometries=geojson&steps=true&annotations=duration,distance")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", "NavigatorAndroid/0.1")
        }
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) error("Сервис маршрутов недоступен (${conn.responseCode})")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            if (root.optString("code") != "Ok") error("Автомобильный маршрут не найден")
            // Only the first route is used. An empty routes array makes getJSONObject throw a
            // JSONException.
            val route = root.getJSONArray("routes").getJSONObject(0)
            val coords = route.getJSONObject("geometry").getJSONArray("coordinates")
            // GeoJSON stores positions as [longitude, latitude]
            val geometry = buildList(coords.length()) {
                for (i in 0 until coords.length()) {
                    val c = coords.getJSONArray(i)
                    add(Coordinate(latitude = c.getDouble(1), longitude = c.getDouble(0)))
                }
            }
            // These three lists are filled across all legs in leg order, so each one ends up as a
            // single sequence for the whole route.
            val maneuvers = mutableListOf<Maneuver>()
            val segmentDurations = mutableListOf<Double>()
            val segmentDistances = mutableListOf<Double>()
            val legs = buildList {
                val routeLegs = route.getJSONArray("legs")
                for (legIndex in 0 until routeLegs.length()) {
                    val leg = routeLegs.getJSONObject(legIndex)
                    add(RouteLeg(leg.getDouble("distance"), leg.getDouble("duration")))
                    // A leg with no annotation, or a missing array inside it, adds nothing, so the
                    // segment lists can be shorter than the geometry.
                    leg.optJSONObject("annotation")?.let { annotation ->
                        annotation.optJSONArray("duration")?.let { values ->
                            for (i in 0 until values.length()) segmentDurations += values.getDouble(i)
                        }
                        annotation.optJSONArray("distance")?.let { values ->
                            for (i in 0 until values.length()) segmentDistances += values.getDouble(i)
                        }
                    }
                    val stepArray = leg.getJSONArray("steps")
                    for (i in 0 until stepArray.length()) {
                        val step = stepArray.getJSONObject(i)
                        val maneuver = step.getJSONObject("maneuver")
                        val location = maneuver.getJSONArray("location")
                        val type = maneuver.optString("type")
                        val turn = maneuver.optString("modifier")
                        // The maneuver type is checked before the modifier. For example, type
                        // "turn" with modifier "sharp left" gives "Поверните налево", and a
                        // roundabout with no exit field reports exit 1.
                        val instruction = when (type) {
                            "depart" -> "Начните движение"
                            "arrive" -> "Место назначения"
                            "roundabout", "rotary" -> "Круговое движение, съезд ${maneuver.optInt("exit", 1)}"
                            else -> when (turn) {
                                "left", "slight left", "sharp left" -> "Поверните налево"
                                "right", "slight right", "sharp right" -> "Поверните направо"
                                "uturn" -> "Развернитесь"
                                else -> "Продолжайте движение"
                            }
                        }
                        // Blank street names are dropped, so no trailing separator is appended to
                        // the instruction.
                        val road = step.optString("name").takeIf { it.isNotBlank() }
                        maneuvers += Maneuver(
                            position = Coordinate(location.getDouble(1), location.getDouble(0)),
                            instruction = instruction + if (road == null) "" else " · $road",
                            distanceMeters = step.getDouble("distance"),
                            symbol = ManeuverSymbol.fromOsrm(type, turn),
                        )
                    }
                }
            }
            // This check runs only after all legs and steps have been parsed.
            if (geometry.size < 2) error("Сервис вернул пустой маршрут")
            Route(
                geometry = geometry,
                distanceMeters = route.getDouble("distance"),
                durationSeconds = route.getDouble("duration"),
                maneuvers = maneuvers,
                segmentDurations = segmentDurations,
                segmentDistances = segmentDistances,
                legs = legs,
            )
        } finally {
            // The connection is released on both the success path and every thrown error.
            conn.disconnect()
        }
    }
}
