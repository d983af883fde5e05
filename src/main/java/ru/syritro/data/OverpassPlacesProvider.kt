/*
 * Looks up road-trip stops and settlements in OpenStreetMap through the Overpass API and turns the
 * JSON answer into RoadPlace objects. Route searches go through findCorridor, which builds an
 * Overpass QL query around corridor and settlement points and cuts lines for unrequested
 * categories. It then sends the query through the cache-backed request or straight through
 * requestUncached. loadCells builds a bounding-box query per cell and also collects named
 * settlement and municipal areas. Every network call passes requestUncached, which holds one mutex
 * and tries the servers in order. parse first builds boundary and administrative-centre lookups,
 * then maps each element to a place.
 */
package ru.syritro.data

import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import ru.syritro.domain.Coordinate
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.PlacesProvider
import ru.syritro.domain.RoadPlace
import ru.syritro.domain.SettlementBoundary
import ru.syritro.domain.explicitRoadKilometer

/**
 * Servers are tried in list order for every request, and report receives progress and diagnostic
 * lines.
 */
class OverpassPlacesProvider(private val servers: List<String>, private val report: (String) -> Unit) : PlacesProvider {
    /**
     * callTimeout caps one whole attempt, connect plus read, at 35 s, so a stalled server costs at
     * most that before the next one is tried.
     */
    private val client = OkHttpClient.Builder().connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS).callTimeout(35, TimeUnit.SECONDS).build()
    /**
     * Keyed by the full query text and used only by request; requestUncached and everything built
     * on it skip it.
     */
    private val queryCache = OverpassQueryCache()
    /**
     * Shared by every network path of this instance, so at most one Overpass call runs at a time,
     * whether it comes from a cache miss or an uncached call.
     */
    private val networkMutex = Mutex()

    /**
     * distinct drops the fallback when the given endpoint equals it, so the same server is not
     * tried twice.
     */
    constructor(endpoint: String, report: (String) -> Unit = {}) : this(
        listOf(endpoint, "https://overpass.private.coffee/api/interpreter").distinct(),
        report
    )

    /**
     * Cached variant: an identical query text is answered by queryCache without network.
     */
    override suspend fun findAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>
    ): List<RoadPlace> = findCorridor(points, settlementPoints, categories, cached = true)

    /**
     * Same query as findAlong but always hits the network, still serialized by networkMutex.
     */
    internal suspend fun findDirectAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>
    ): List<RoadPlace> = findCorridor(points, settlementPoints, categories, cached = false)

    /**
     * Runs on the IO dispatcher; points must be non-empty, since points.first() throws
     * NoSuchElementException on an empty list.
     */
    private suspend fun findCorridor(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>,
        cached: Boolean
    ): List<RoadPlace> = withContext(Dispatchers.IO) {
        // No categories means nothing to ask for, so no report and no network call happen.
        if (categories.isEmpty()) return@withContext emptyList()
        report(
            "Запрос Overpass: категории $categories; ${points.size} точек коридора остановок (5000 м), " +
                "${settlementPoints.size} точек поселений (3500 м); границы и административный статус. " +
                "Координаты не выводятся."
        )
        // The around filter takes a flat lat,lon list: points (55.1, 37.2) and (55.3, 37.4) become
        // "55.1,37.2,55.3,37.4".
        val corridorAnchors = points.joinToString(",") { "${it.latitude},${it.longitude}" }
        val settlementAnchors = settlementPoints.joinToString(",") { "${it.latitude},${it.longitude}" }
        // Only the first corridor point feeds is_in; parse uses the resulting containing areas to
        // drop the settlement the user is already in.
        val current = points.first()
        // Stops within 5000 m of the corridor, settlements within 3500 m of settlement points; the
        // first output gives centers for ways and relations, the second gives full geometry of
        // settlements and their admin_centre or label relations, which settlementBoundary needs.
        val query = """[out:json][timeout:25];is_in(${current.latitude},${current.longitude})->.containing;
            nwr["place"~"^(city|town|village|hamlet)$"](around:3500,$settlementAnchors)->.settlements;
            rel(bn.settlements:"admin_centre")["boundary"="administrative"]["admin_level"~"^(2|4|6)$"]->.centres;(
            .settlements;
            nwr["amenity"="fuel"](around:5000,$corridorAnchors);
            nwr["amenity"="charging_station"](around:5000,$corridorAnchors);
            nwr["amenity"~"^(restaurant|cafe|fast_food|food_court)$"](around:5000,$corridorAnchors);
            nwr["shop"~"^(supermarket|convenience|general|grocery)$"](around:5000,$corridorAnchors);
            area.containing["place"~"^(city|town|village|hamlet)$"];
            area.containing["boundary"="administrative"]["admin_level"~"^(8|9|10)$"];
        );out body center;.centres out body;
        (.settlements;
            rel(bn.settlements:"admin_centre")["boundary"~"^(administrative|place)$"]["admin_level"~"^(6|8|9|10)$"];
            rel(bn.settlements:"label")["boundary"~"^(administrative|place)$"]["admin_level"~"^(6|8|9|10)$"];
        );out body geom;""".trimIndent()
        // Plain substrings used to find the stop line of each category in the query text, so each
        // must stay a fragment of exactly one query line; "restaurant|cafe" hits the food line,
        // "supermarket|convenience" the shop line.
        val selectionSelectors = mapOf(
            PlaceCategory.FUEL to "fuel",
            PlaceCategory.CHARGING to "charging_station",
            PlaceCategory.FOOD to "restaurant|cafe",
            PlaceCategory.SHOP to "supermarket|convenience"
        )
        // Drops the line of every category not requested: with categories {FUEL, SETTLEMENT}, the
        // charging, food and shop lines disappear and the settlement and boundary lines stay.
        var filteredQuery = query.lineSequence()
            .filterNot { line ->
                selectionSelectors.any { (category, selector) ->
                    category !in categories && line.contains(selector)
                }
            }
            .joinToString("\n")
        // Without SETTLEMENT all is_in, settlement and boundary statements go; only surviving stop
        // lines remain, wrapped in one union. With {FUEL, FOOD} the result is the fuel and food
        // nwr lines inside "( ... );out body center;".
        if (PlaceCategory.SETTLEMENT !in categories) {
            val selectionLines = filteredQuery.lineSequence()
                .filter { line -> selectionSelectors.values.any { line.contains(it) } }
                .joinToString("\n")
            filteredQuery = "[out:json][timeout:25];(\n$selectionLines\n);out body center;"
        }
        // Both paths log diagnostics; parse then runs in non-strict mode.
        val response = if (cached) request(filteredQuery, true) else requestUncached(filteredQuery, true)
        parse(response, categories)
    }

    /**
     * Requires at least one cell and one category, else IllegalArgumentException. Always uncached.
     * The result's last flag is false when any matching element lacked valid coordinates.
     */
    internal suspend fun loadCells(
        cells: List<PlaceCell>,
        categories: Set<PlaceCategory>,
        current: Coordinate
    ): LoadedPlaceObjects {
        require(cells.isNotEmpty() && categories.isNotEmpty())
        // Full Overpass tag filters per category, looked up with getValue, so every category
        // passed in must have an entry here.
        val selectors = mapOf(
            PlaceCategory.FUEL to "[\"amenity\"=\"fuel\"]",
            PlaceCategory.CHARGING to "[\"amenity\"=\"charging_station\"]",
            PlaceCategory.FOOD to "[\"amenity\"~\"^(restaurant|cafe|fast_food|food_court)$\"]",
            PlaceCategory.SHOP to "[\"shop\"~\"^(supermarket|convenience|general|grocery)$\"]",
            PlaceCategory.SETTLEMENT to "[\"place\"~\"^(city|town|village|hamlet)$\"]"
        )
        // One nwr line per cell and non-settlement category: two cells with {FUEL, SHOP,
        // SETTLEMENT} give four lines.
        val stopQueries = buildString {
            cells.forEach { cell ->
                (categories - PlaceCategory.SETTLEMENT).forEach { category ->
                    val selector = selectors.getValue(category)
                    append("nwr$selector(${cell.box});\n")
                }
            }
        }
        // With settlements, the query also finds containing areas at current, turns them into
        // their relations with pivot for the second output, and adds municipal boundaries inside
        // each box. The first output gives centers, the second gives geometry.
        val query = if (PlaceCategory.SETTLEMENT in categories) buildString {
            append("[out:json][timeout:25];(")
            cells.forEach { append("nwr${selectors.getValue(PlaceCategory.SETTLEMENT)}(${it.box});") }
            append(")->.settlements;rel(bn.settlements:\"admin_centre\")[\"boundary\"=\"administrative\"][\"admin_level\"~\"^(2|4|6)$\"]->.centres;")
            append("is_in(${current.latitude},${current.longitude})->.containing;")
            append("(area.containing[\"place\"~\"^(city|town|village|hamlet)$\"];")
            append("area.containing[\"boundary\"=\"administrative\"][\"admin_level\"~\"^(8|9|10)$\"];)->.areas;")
            append("rel(pivot.areas)->.context;")
            append("(.settlements;$stopQueries);out body center;.centres out body;")
            append("(.settlements;.context;" + cells.joinToString("") {
                "rel[\"boundary\"=\"administrative\"][\"admin_level\"~\"^(8|9|10)$\"](${it.box});"
            })
            append("rel(bn.settlements:\"admin_centre\")[\"boundary\"~\"^(administrative|place)$\"][\"admin_level\"~\"^(6|8|9|10)$\"];")
            append("rel(bn.settlements:\"label\")[\"boundary\"~\"^(administrative|place)$\"][\"admin_level\"~\"^(6|8|9|10)$\"];);out body geom;")
        } else "[out:json][timeout:25];($stopQueries);out body center;"
        val body = withContext(Dispatchers.IO) { requestUncached(query, true) }
        var hasIncompletePlaces = false
        // Strict parse records missing coordinates through the callback instead of throwing.
        val places = parse(body, categories, strict = true) { hasIncompletePlaces = true }
        val elements = body.getJSONArray("elements")
        // Keeps elements that are settlements (place tag or boundary=place) or administrative
        // boundaries of level 8, 9 or 10, have a boundary from settlementBoundary and at least one
        // non-blank name; distinctBy collapses an element printed by both outputs.
        val areas = (0 until elements.length()).mapNotNull { index ->
            val element = elements.getJSONObject(index)
            val tags = element.optJSONObject("tags") ?: return@mapNotNull null
            val isSettlement = tags.has("place") || tags.optString("boundary") == "place"
            val isMunicipalBoundary = tags.optString("boundary") == "administrative" &&
                tags.optString("admin_level") in listOf("8", "9", "10")
            if (!isSettlement && !isMunicipalBoundary) return@mapNotNull null
            val boundary = settlementBoundary(element) ?: return@mapNotNull null
            // Order is name then name:ru; identical values appear once.
            val names = listOf(tags.optString("name"), tags.optString("name:ru"))
                .filter { it.isNotBlank() }
                .distinct()
            if (names.isEmpty()) return@mapNotNull null
            CachedPlaceArea("${element.optString("type")}/${element.optLong("id")}", names, boundary)
        }.distinctBy { it.id }
        return LoadedPlaceObjects(places, areas, !hasIncompletePlaces)
    }

    /**
     * Several passes over the same elements. Non-strict mode adds two steps: it drops settlements
     * named like the containing area and guesses locality from boundaries. It also throws when
     * nothing with coordinates survives.
     */
    private suspend fun parse(
        response: JSONObject,
        categories: Set<PlaceCategory>,
        strict: Boolean = false,
        onIncompleteCoordinates: () -> Unit = {}
    ): List<RoadPlace> {
        // Stops here if the caller was cancelled while the response was being fetched.
        currentCoroutineContext().ensureActive()
        val elements = response.getJSONArray("elements")
        report("Overpass: получено элементов ${elements.length()} (включая границы и служебные области)")
        val boundariesById = mutableMapOf<String, SettlementBoundary>()
        val boundariesByName = mutableMapOf<String, MutableList<SettlementBoundary>>()
        for (index in 0 until elements.length()) {
            val element = elements.getJSONObject(index)
            val tags = element.optJSONObject("tags") ?: continue
            // Only place-tagged elements and administrative or place boundaries can supply a
            // boundary.
            if (!tags.has("place") && tags.optString("boundary") !in listOf("administrative", "place")) continue
            val boundary = settlementBoundary(element) ?: continue
            val id = "${element.optString("type")}/${element.optLong("id")}"
            boundariesById[id] = boundary
            // A boundary is indexed under both name:ru and name, so one list per name may hold
            // boundaries of several same-named places.
            listOf(tags.optString("name:ru"), tags.optString("name"))
                .filter { it.isNotBlank() }
                .distinct()
                .forEach { name ->
                    boundariesByName.getOrPut(name) { mutableListOf() }.add(boundary)
                }
            // A relation's boundary is also given to its label or admin_centre member. This holds
            // only when that member is in the response with the same name tag. putIfAbsent keeps a
            // boundary the member already got from its own geometry or an earlier relation.
            val members = element.optJSONArray("members") ?: continue
            for (memberIndex in 0 until members.length()) {
                val member = members.getJSONObject(memberIndex)
                if (member.optString("role") !in listOf("label", "admin_centre")) continue
                val memberId = "${member.optString("type")}/${member.optLong("ref")}"
                val memberElement = (0 until elements.length())
                    .asSequence()
                    .map(elements::getJSONObject)
                    .firstOrNull {
                        "${it.optString("type")}/${it.optLong("id")}" == memberId &&
                            it.optJSONObject("tags")?.optString("name") == tags.optString("name")
                    } ?: continue
                boundariesById.putIfAbsent(memberId, boundary)
            }
        }
        // Each admin_centre member gets the lowest admin_level among the administrative relations
        // naming it: a node that is centre of a level-6 and a level-4 relation maps to 4.
        val administrativeCentreLevels = mutableMapOf<String, Int>()
        for (index in 0 until elements.length()) {
            val element = elements.getJSONObject(index)
            val tags = element.optJSONObject("tags") ?: continue
            if (tags.optString("boundary") != "administrative") continue
            val level = tags.optString("admin_level").toIntOrNull() ?: continue
            val members = element.optJSONArray("members") ?: continue
            for (memberIndex in 0 until members.length()) {
                val member = members.getJSONObject(memberIndex)
                if (member.optString("role") != "admin_centre") continue
                val id = "${member.optString("type")}/${member.optLong("ref")}"
                administrativeCentreLevels[id] = minOf(administrativeCentreLevels[id] ?: level, level)
            }
        }
        // Names of the OSM areas containing the current position; settlements
        // carrying one of these names are skipped outside strict mode.
        val currentAdministrativeNames = (0 until elements.length()).mapNotNull { index ->
            val element = elements.getJSONObject(index)
            // Area elements here come from the is_in step, so their names are those of the areas
            // containing the current point.
            if (element.optString("type") != "area") return@mapNotNull null
            element.optJSONObject("tags")
        }.flatMap {
            listOf(it.optString("name"), it.optString("name:ru"))
        }.filter { it.isNotBlank() }.toSet()
        var skippedWithoutCoordinates = 0
        // Coordinates by element id: the element's center, or its own lat/lon.
        val centersById = (0 until elements.length()).mapNotNull { index ->
            val element = elements.getJSONObject(index)
            // Ways and relations carry center, nodes carry lat and lon directly; an element
            // printed twice keeps its last entry through toMap.
            val center = element.optJSONObject("center") ?: element
            if (center.has("lat") && center.has("lon")) {
                "${element.optString("type")}/${element.optLong("id")}" to center
            } else null
        }.toMap()
        // Settlement elements that received a boundary, paired with their name:ru or else name,
        // later used to guess locality for stops.
        val namedSettlementBoundaries = (0 until elements.length()).mapNotNull { index ->
            val element = elements.getJSONObject(index)
            val tags = element.optJSONObject("tags") ?: return@mapNotNull null
            if (tags.optString("place") !in listOf("city", "town", "village", "hamlet")) return@mapNotNull null
            val boundary = boundariesById["${element.optString("type")}/${element.optLong("id")}"] ?: return@mapNotNull null
            val name = tags.optString("name:ru").ifBlank { tags.optString("name") }
            if (name.isBlank()) null else name to boundary
        }
        val places = (0 until elements.length()).mapNotNull { index ->
            val element = elements.getJSONObject(index)
            val tags = element.optJSONObject("tags") ?: return@mapNotNull null
            // Containing areas serve only as name context and never become places.
            if (element.optString("type") == "area") return@mapNotNull null
            // Elements marked private, access=no or disused are dropped with a report line.
            if (tags.optString("access") in listOf("private", "no") || tags.optString("disused") == "yes") {
                report("OSM ${element.optString("type")}/${element.optLong("id")}: отсеян — доступ private/no или disused=yes")
                return@mapNotNull null
            }
            // The first matching branch wins, so an element with both place and amenity tags
            // becomes a settlement; any shop value counts as SHOP, not only the queried ones.
            val category = when {
                tags.optString("place") in listOf("city", "town", "village", "hamlet") -> PlaceCategory.SETTLEMENT
                tags.optString("amenity") == "fuel" -> PlaceCategory.FUEL
                tags.optString("amenity") == "charging_station" -> PlaceCategory.CHARGING
                tags.optString("amenity") in listOf("restaurant", "cafe", "fast_food", "food_court") -> PlaceCategory.FOOD
                tags.has("shop") -> PlaceCategory.SHOP
                else -> return@mapNotNull null
            }
            // Drops elements returned only as context, such as settlements when SETTLEMENT was not
            // requested.
            if (category !in categories) return@mapNotNull null
            val elementId = "${element.optString("type")}/${element.optLong("id")}"
            // Without an explicit center, fall back to the known coordinates of the
            // element, the midpoint of its boundary, or the element itself.
            val placeCenter = element.optJSONObject("center")
                ?: centersById[elementId]
                ?: boundariesById[elementId]?.let {
                    // Midpoint of the boundary's bounding box.
                    JSONObject().put("lat", (it.south + it.north) / 2).put("lon", (it.west + it.east) / 2)
                }
                ?: element
            // A missing lat or lon reads as NaN, so absence and out-of-range values fail the same
            // check.
            val latitude = placeCenter.optDouble("lat", Double.NaN)
            val longitude = placeCenter.optDouble("lon", Double.NaN)
            if (!latitude.isFinite() || latitude !in -90.0..90.0 || !longitude.isFinite() || longitude !in -180.0..180.0) {
                skippedWithoutCoordinates++
                report(
                    "OSM $elementId: нет валидных координат; остальные объекты сохраняются, покрытие требует повтора"
                )
                return@mapNotNull null
            }
            // In non-strict mode a settlement sharing either name with a containing area is
            // treated as the current settlement and dropped.
            if (!strict && category == PlaceCategory.SETTLEMENT) {
                val ownNames = listOf(tags.optString("name"), tags.optString("name:ru"))
                if (ownNames.any { it in currentAdministrativeNames }) {
                    report("SETTLEMENT ${tags.optString("name")}: отсеян — имя текущего поселения по содержащей OSM-области")
                    return@mapNotNull null
                }
            }
            // Unlike the opt getters these throw JSONException when type or id is missing.
            val elementType = element.getString("type")
            val elementIdNumber = element.getLong("id")
            // capital=yes counts as 2, a numeric capital as that number; capitalLevel takes the
            // lower of this and the admin-centre level, so capital=4 with a level-6 centre gives
            // 4.
            val ownSettlementLevel = tags.optString("capital").let { if (it == "yes") 2 else it.toIntOrNull() }
            // brand falls back to operator, while hasBrand ignores operator but accepts
            // brand:wikidata. A stop's locality comes from its addr tags first. Otherwise, outside
            // strict mode, it is the single distinct settlement name whose boundary contains the
            // point, and none or several give null.
            RoadPlace(
                id = "$elementType/$elementIdNumber",
                category = category,
                position = Coordinate(placeCenter.getDouble("lat"), placeCenter.getDouble("lon")),
                name = tagValue(tags, "name:ru", "name"),
                brand = tagValue(tags, "brand:ru", "brand", "operator"),
                hasBrand = tagValue(tags, "brand:ru", "brand", "brand:wikidata") != null,
                settlementType = tagValue(tags, "place"),
                capitalLevel = listOfNotNull(ownSettlementLevel, administrativeCentreLevels["$elementType/$elementIdNumber"]).minOrNull(),
                boundary = when (category) {
                    // By id first; else the first same-named boundary that contains the
                    // settlement's own position.
                    PlaceCategory.SETTLEMENT -> boundariesById["$elementType/$elementIdNumber"]
                        ?: tagValue(tags, "name:ru", "name")?.let { name ->
                            boundariesByName[name].orEmpty().firstOrNull { it.contains(Coordinate(placeCenter.getDouble("lat"), placeCenter.getDouble("lon"))) }
                        }
                    else -> null
                },
                locality = when (category) {
                    // Settlements have no containing settlement.
                    PlaceCategory.SETTLEMENT -> null
                    else -> tagValue(
                        tags,
                        "addr:city", "addr:town", "addr:village",
                        "addr:hamlet", "is_in:city"
                    ) ?: if (strict) null else namedSettlementBoundaries
                        .filter { (_, boundary) -> boundary.contains(Coordinate(placeCenter.getDouble("lat"), placeCenter.getDouble("lon"))) }
                        .map { (name, _) -> name }
                        .distinct()
                        .singleOrNull()
                },
                roadKilometer = explicitRoadKilometer(listOf("addr:street", "addr:place", "addr:housenumber", "addr:full").map(tags::optString))
            )
        }.distinctBy { it.id }
        // Strict mode only signals via the callback; non-strict mode throws IllegalStateException
        // only when every element was lost, keeping partial results otherwise.
        if (skippedWithoutCoordinates > 0) {
            if (strict) onIncompleteCoordinates()
            else if (places.isEmpty()) error("Сервис объектов вернул данные без координат")
        }
        report("Overpass: без координат отсеяно $skippedWithoutCoordinates; уникальных объектов по категориям: ${places.groupingBy { it.category }.eachCount()}")
        return places
    }

    /**
     * optString yields an empty string for an absent key, so the blank check covers both absence
     * and empty values; keys are tried in the order given.
     */
    private fun tagValue(tags: JSONObject, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> tags.optString(key).takeIf { it.isNotBlank() } }

    /**
     * The loader tells the cache whether the answer had no elements, letting the cache treat empty
     * results apart; the onHit lambda only reports. The stored text is parsed again into a fresh
     * JSONObject on each call.
     */
    internal suspend fun request(query: String, diagnostics: Boolean = false): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(queryCache.get(query, { if (diagnostics) report("Кэш Overpass: повторный запрос без сети (данные 24 ч, пустой ответ 15 мин)") }) {
            val response = requestUncached(query, diagnostics)
            response.toString() to (response.getJSONArray("elements").length() == 0)
        })
    }

    /**
     * The mutex is held for the whole server loop, so a caller waits until the previous request
     * has finished or failed on all servers.
     */
    internal suspend fun requestUncached(query: String, diagnostics: Boolean): JSONObject =
        networkMutex.withLock { requestNetwork(query, diagnostics) }

    /**
     * Servers are tried one after another; the first one returning valid JSON with an elements
     * array and no remark wins.
     */
    private suspend fun requestNetwork(query: String, diagnostics: Boolean): JSONObject {
        var lastError: Exception? = null
        for ((index, server) in servers.withIndex()) {
            currentCoroutineContext().ensureActive()
            val startedAt = System.currentTimeMillis()
            if (diagnostics) report("Overpass: запрос к ${URL(server).host}, попытка ${index + 1}; общий предел 35 с")
            try {
                val raw = execute(client.newCall(Request.Builder()
                    .url(server)
                    .header("User-Agent", "PoputiAndroid/0.3 (ru.syritro)")
                    .post(FormBody.Builder().add("data", query).build())
                    .build()))
                currentCoroutineContext().ensureActive()
                if (diagnostics)
                    report("Overpass ${URL(server).host}: ответ, ${(System.currentTimeMillis() - startedAt) / 1000} с")
                val response = JSONObject(raw)
                // A remark means the server gave up on the query; throwing it here makes the loop
                // try the next server.
                if (response.has("remark")) error("Сервис объектов не успел обработать запрос")
                // Throws JSONException when elements is absent, which also moves on to the next
                // server.
                response.getJSONArray("elements")
                return response
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // If the failure came from cancelling the call, this throws instead of trying the
                // next server.
                currentCoroutineContext().ensureActive()
                lastError = exception
                if (diagnostics) {
                    report("Overpass ${URL(server).host}: ${exception.javaClass.simpleName}: ${exception.message}; ${(System.currentTimeMillis() - startedAt) / 1000} с")
                }
            }
        }
        // With an empty server list lastError stays null and error throws IllegalStateException
        // directly.
        throw lastError ?: error("Сервис объектов недоступен")
    }

    /**
     * Bridges OkHttp's callback API into a suspending call; coroutine cancellation cancels the
     * HTTP call, which then ends in onFailure.
     */
    private suspend fun execute(call: Call): String = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) { continuation.resumeWithException(error) }
            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response on every path; a non-200 status or missing body
                    // throws and is passed to the waiting coroutine.
                    val body = response.use {
                        if (it.code != 200) error("Сервис объектов недоступен (${it.code})")
                        it.body?.string() ?: error("Пустой ответ сервиса объектов")
                    }
                    continuation.resume(body)
                } catch (exception: Exception) {
                    continuation.resumeWithException(exception)
                }
            }
        })
    }
}
