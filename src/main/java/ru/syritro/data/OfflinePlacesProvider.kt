/*
 * Finds roadside places for a route from installed offline map packages and falls back to the
 * online provider when offline use is off or no package is installed. `OfflinePlacesProvider`
 * builds the search cells for each category. It reads every installed package file through
 * `readOfflinePlaces` and merges the results into a single final `PlaceSnapshot`.
 * `readOfflinePlaces` runs SQL over one package database. It first loads settlement outlines,
 * decoding them from WKB with `readGeometry` and `decodeWkb`. It then queries features per
 * category, filters and enriches them, and reports timing figures through the `report` callback.
 */
package ru.syritro.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.last
import ru.syritro.domain.Coordinate
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.PlaceSnapshot
import ru.syritro.domain.PlacesProvider
import ru.syritro.domain.RoadPlace
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import ru.syritro.domain.SettlementBoundary
import ru.syritro.domain.enrichPlaceLabels
import ru.syritro.domain.explicitRoadKilometer

/**
 * Answers place queries from offline packages when it can; otherwise it delegates every call to
 * `online`.
 */
class OfflinePlacesProvider(
    private val packages: OfflinePackages,
    private val online: PlacesProvider,
    private val report: (String) -> Unit = {},
) : PlacesProvider {
    // Runs the same flow as `observeAlong` and keeps only the places of the last snapshot emitted.
    override suspend fun findAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>,
    ): List<RoadPlace> = observeAlong(points, settlementPoints, categories).last().places

    override fun observeAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>,
    ): Flow<PlaceSnapshot> = flow {
        // Falls back to the online source only when packages are disabled or none are installed;
        // having packages that do not cover the route does not trigger the fallback.
        if (!packages.enabled || packages.installed().isEmpty()) {
            emitAll(online.observeAlong(points, settlementPoints, categories))
            return@flow
        }
        // The offline branch emits exactly one snapshot, marked final, and builds it from the
        // installed manifest/file pairs that `withInstalled` supplies.
        emit(
            packages.withInstalled { installed ->
                val requestedCells = categories.associateWith { category ->
                    placeCells(
                        points = if (category == PlaceCategory.SETTLEMENT) settlementPoints else points,
                        radius = if (category == PlaceCategory.SETTLEMENT) 3500.0 else 5000.0,
                    )
                }
                // A category counts as complete only if every one of its requested cells is in
                // some installed package. For example, if it needs cells A and B and only A is
                // installed, the category is left out of `completeCategories`.
                val installedCells = installed.flatMap { it.first.cells }.toSet()
                val searchableCategories = requestedCells
                    .filterValues { cells -> cells.all { it.key in installedCells } }
                    .keys
                val places = linkedMapOf<String, RoadPlace>()
                // Packages with fewer cells are read first, and `putIfAbsent` keeps the first copy
                // of an id, so on overlap the smaller package's record wins.
                installed.sortedBy { it.first.cells.size }.forEach { (manifest, file) ->
                    val local = readOfflinePlaces(file, requestedCells, points.first(), report, packages.labels)
                    local.forEach { place -> places.putIfAbsent(place.id, place) }
                    report(
                        "Оффлайн-пакет ${manifest.name}, данные ${manifest.timestamp}: " +
                            "${local.size} объектов в окне поиска. Overpass не используется.",
                    )
                }
                PlaceSnapshot(
                    places = places.values.toList(),
                    completeCategories = searchableCategories,
                    notice = buildString {
                        // The notice lists the distinct first ten characters of each package
                        // timestamp, but only when all requested categories are complete.
                        if (searchableCategories.containsAll(categories)) {
                            append("Оффлайн · данные OSM ")
                            append(installed.map { it.first.timestamp.take(10) }.distinct().joinToString(", "))
                        } else {
                            append("Оффлайн · для полного поиска могут понадобиться другие регионы")
                        }
                    },
                    finalSnapshot = true,
                )
            },
        )
    }.flowOn(Dispatchers.IO)
}

/**
 * Reads the places near the requested cells from one package file. Categories it was not asked for
 * are dropped from the result, and so is any settlement whose outline contains `current`.
 */
internal fun readOfflinePlaces(
    file: File,
    requested: Map<PlaceCategory, List<PlaceCell>>,
    current: Coordinate,
    report: (String) -> Unit = {},
    labels: CachedPlaceLabels? = null
): List<RoadPlace> {
    // With no categories there is nothing to query, and the database is not opened.
    if (requested.isEmpty()) return emptyList()
    val started = System.nanoTime()
    val readNanos = AtomicLong()
    val decodeNanos = AtomicLong()
    val wkbBytes = AtomicLong()
    PackageDatabase.open(file).use { db ->
        val localityVersion = db.rawQuery("SELECT value FROM metadata WHERE key='locality_version'", null).use {
            it.moveToFirst() && it.getString(0) == "1"
        }
        val localityColumn = if (localityVersion) "f.locality" else "NULL"
        val roadKilometerVersion = db.rawQuery("SELECT value FROM metadata WHERE key='road_kilometer_version'", null).use {
            it.moveToFirst() && it.getString(0) == "1"
        }
        val roadKilometerColumn = if (roadKilometerVersion) "f.road_kilometer" else "NULL"
        val opened = System.nanoTime()
        val geometry = linkedMapOf<String, Pair<String?, SettlementBoundary>>()
        val settlementCells = requested.values.flatten().distinct()
        // Outlines are skipped only when the package stores localities and settlements were not
        // requested; in every other case, all requested cells are scanned for outlines.
        val geometryCells = if (localityVersion && !requested.containsKey(PlaceCategory.SETTLEMENT)) {
            emptyList()
        } else {
            settlementCells
        }
        // Each cell adds four bound parameters, so a chunk of 150 cells binds 600 of them.
        geometryCells.chunked(150).forEach { chunk ->
            val union = chunk.joinToString(" UNION ") {
                val alias = "i"
                "SELECT ${alias}.rowid AS id FROM geometry_index ${alias} WHERE ${rangeClause(alias)}"
            }
            db.rawQuery("SELECT g.owner,g.name FROM ($union) candidate CROSS JOIN geometry g ON g.rowid=candidate.id", rangeArgs(chunk)).use { cursor ->
                while (cursor.moveToNext()) {
                    val owner = cursor.getString(0)!!
                    // An owner already decoded is skipped. A failed decode is reported and not
                    // stored, so the same owner is tried again if it appears in a later chunk.
                    if (geometry.containsKey(owner)) continue
                    runCatching { db.readGeometry(owner, readNanos, wkbBytes, decodeNanos) }
                        .onSuccess { geometry[owner] = cursor.getString(1) to it }
                        .onFailure {
                            report("Офлайн: контур ${owner} не прочитан (${it.javaClass.simpleName}); точный въезд не подтверждён")
                        }
                }
            }
        }
        val geometryDone = System.nanoTime()
        val geometrySqlNanos = db.stats.nanos
        // Groups named outlines by a normalised name (trimmed, lower case, 'ё' as 'е');
        // settlements without an outline of their own are then matched to an outline by this name.
        val boundariesByName = geometry.values
            .filter { it.first != null }
            .groupBy { it.first!!.trim().lowercase().replace('ё', 'е') }
        val result = mutableMapOf<String, RoadPlace>()
        val queriedCategories = requested + if (localityVersion || requested.containsKey(PlaceCategory.SETTLEMENT)) emptyMap()
            else mapOf(PlaceCategory.SETTLEMENT to settlementCells)
        queriedCategories.forEach { (category, cells) ->
            cells.chunked(100).forEach { chunk ->
                // Кандидаты: точки из feature_index и объекты, чьи контуры пересекают ячейки.
                val union = chunk.joinToString(" UNION ") {
                    val alias = "i"
                    "SELECT ${alias}.rowid AS id FROM feature_index ${alias} WHERE ${rangeClause(alias)}"
                }
                val geometryUnion = chunk.joinToString(" UNION ") {
                    val alias = "i"
                    "SELECT f2.rowid AS id FROM geometry_index ${alias} CROSS JOIN geometry g ON g.rowid=${alias}.rowid CROSS JOIN features f2 ON f2.id=g.owner WHERE ${rangeClause(alias)}"
                }
                // Candidates are features whose point index box or outline box overlaps a cell.
                // `UNION` removes duplicate rowids, and the category filter is applied afterwards.
                val sql = "WITH candidates AS MATERIALIZED ($union UNION $geometryUnion) SELECT f.id,f.lon,f.lat,f.name,f.brand,f.capital,f.tags,$localityColumn,$roadKilometerColumn FROM candidates c CROSS JOIN features f ON f.rowid=c.id WHERE f.category=?"
                // Both unions bind the same cell bounds, so 100 cells give 400 + 400 + 1 = 801
                // arguments.
                val args = rangeArgs(chunk) + rangeArgs(chunk) + arrayOf(category.name)
                // The query plan is logged only for the first chunk of each category.
                if (chunk == cells.take(100)) {
                    val planRows = mutableListOf<String>()
                    db.rawQuery("EXPLAIN QUERY PLAN $sql", args).use { plan ->
                        while (plan.moveToNext()) planRows += plan.getString(3).orEmpty()
                    }
                    report("PERF_PLAN $category: ${planRows.joinToString("; ")}")
                }
                db.rawQuery(sql, args).use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getString(0)!!
                        // The first category and chunk that return an id keep it.
                        if (result.containsKey(id)) continue
                        val tags = JSONObject(cursor.getString(6)!!)
                        // Features tagged `access=private`, `access=no` or `disused=yes` are never
                        // returned.
                        if (tags.optString("access") in listOf("private", "no") || tags.optString("disused") == "yes") continue
                        val point = Coordinate(cursor.getDouble(2), cursor.getDouble(1))
                        val name = cursor.getString(3)
                        val boundary = if (category == PlaceCategory.SETTLEMENT) {
                            // The outline comes from the feature's own id if it has one. Otherwise
                            // it is the smallest-box outline with the same normalised name that
                            // contains the point.
                            geometry[id]?.second ?: name?.trim()?.lowercase()?.replace('ё', 'е')?.let { key ->
                                boundariesByName[key]
                                    ?.sortedBy { (it.second.north - it.second.south) * (it.second.east - it.second.west) }
                                    ?.firstOrNull { it.second.contains(point) }
                                    ?.second
                            }
                        } else {
                            null
                        }
                        // The locality is the first non-blank tag in this order. If there is none,
                        // the stored column is used, which is `NULL` in older packages.
                        val locality = listOf("addr:city", "addr:town", "addr:village", "addr:hamlet", "is_in:city")
                            .mapNotNull { tags.optString(it).takeIf(String::isNotBlank) }.firstOrNull() ?: cursor.getString(7)
                        val place = tags.optString("place").takeIf(String::isNotBlank)
                        // The stored road kilometre takes priority; otherwise it is derived from
                        // the address tags.
                        val roadKilometer = cursor.getString(8) ?: explicitRoadKilometer(listOf("addr:street", "addr:place", "addr:housenumber", "addr:full").map(tags::optString))
                        result[id] = RoadPlace(id, category, point,
                            name,
                            cursor.getString(4),
                            listOf("brand", "brand:ru", "brand:wikidata").any {
                                tags.optString(it).isNotBlank()
                            },
                            place,
                            if (cursor.isNull(5)) null else cursor.getInt(5),
                            boundary, locality, roadKilometer)
                    }
                }
            }
        }

        val featuresDone = System.nanoTime()
        val selected = result.values.toList()
        val settlements = selected.filter { it.category == PlaceCategory.SETTLEMENT }
        // When the package stores localities, each place is labelled with its own `locality`;
        // otherwise the cached labels are used, or the default enrichment if there are none.
        val labelled = if (localityVersion) {
            selected.enrichPlaceLabels(settlements) { place, _ -> place.locality }
        } else {
            labels?.enrich(selected, settlements, file.name, report)
                ?: selected.enrichPlaceLabels(settlements)
        }
        val filtered = labelled.filter { it.category in requested }
            .filterNot { it.category == PlaceCategory.SETTLEMENT && it.boundary?.contains(current) == true }
        val totalMs = (System.nanoTime() - started) / 1_000_000
        // Timings are in milliseconds. `feature_sql_ms` is the growth in `db.stats.nanos` after
        // the outline phase, which relies on those stats accumulating across queries.
        report("PERF_DB total_ms=$totalMs open_ms=${(opened - started) / 1_000_000} " +
            "geometry_phase_ms=${(geometryDone - opened) / 1_000_000} geometry_sql_ms=${geometrySqlNanos / 1_000_000} wkb_read_ms=${readNanos.get() / 1_000_000} " +
            "decode_ms=${decodeNanos.get() / 1_000_000} feature_phase_ms=${(featuresDone - geometryDone) / 1_000_000} " +
            "feature_sql_ms=${(db.stats.nanos - geometrySqlNanos) / 1_000_000} enrich_ms=${(System.nanoTime() - featuresDone) / 1_000_000} " +
            "geometries=${geometry.size} wkb_bytes=${wkbBytes.get()} " +
            "selected=${selected.size} returned=${filtered.size}")
        return filtered
    }
}

// Условие пересечения bbox с любой из ячеек.
private fun spatialClause(alias: String, chunk: List<PlaceCell>) =
    chunk.joinToString(" OR ", "(", ")") {
        "($alias.west<=? AND $alias.east>=? AND $alias.south<=? AND $alias.north>=?)"
    }

// Условие пересечения bbox с одной ячейкой; параметры задаёт rangeArgs.
private fun rangeClause(alias: String) =
    "($alias.west<=? AND $alias.east>=? AND $alias.south<=? AND $alias.north>=?)"

/**
 * Pushes east, west, north, south per cell to match the order of `rangeClause`, so an index box
 * overlaps a cell when box.west ≤ cell.east, box.east ≥ cell.west, box.south ≤ cell.north and
 * box.north ≥ cell.south.
 */
private fun rangeArgs(chunk: List<PlaceCell>): Array<String> =
    chunk.flatMap { listOf(it.east.toString(), it.west.toString(), it.north.toString(), it.south.toString()) }
        .toTypedArray()

/**
 * Reads one owner's WKB blob in slices and adds the read time, bytes read and decode time to the
 * shared counters.
 */
private fun PackageDatabase.readGeometry(
    owner: String,
    readNanos: AtomicLong,
    bytesRead: AtomicLong,
    decodeNanos: AtomicLong
): SettlementBoundary {
    val started = System.nanoTime()
    val wkbLength = rawQuery("SELECT length(wkb) FROM geometry WHERE owner=?", arrayOf(owner)).use { cursor ->
        check(cursor.moveToFirst())
        cursor.getInt(0)
    }
    // The same size limits as `decodeWkb` are enforced before the buffer is allocated.
    require(wkbLength in 9..32_000_000)
    val bytes = ByteArray(wkbLength)
    var offset = 0
    // WKB читается частями не более 64000 байт.
    val chunkSize = 64_000
    while (offset < bytes.size) {
        // `substr` counts from 1, hence `offset + 1`. For 150000 bytes the slices are (1, 64000),
        // (64001, 64000) and (128001, 22000).
        val part = rawQuery("SELECT substr(wkb,?,?) FROM geometry WHERE owner=?",
            arrayOf((offset + 1).toString(), minOf(chunkSize, bytes.size - offset).toString(), owner)).use {
            check(it.moveToFirst())
            it.getBlob(0)
        }
        // An empty slice would stop the loop from making progress, so it fails instead.
        require(part.isNotEmpty())
        part.copyInto(bytes, offset)
        offset += part.size
    }
    readNanos.addAndGet(System.nanoTime() - started)
    bytesRead.addAndGet(bytes.size.toLong())
    val decodeStarted = System.nanoTime()
    return decodeWkb(bytes).also { decodeNanos.addAndGet(System.nanoTime() - decodeStarted) }
}
