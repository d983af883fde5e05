/*
 * Keeps road places in SQLite, indexed by grid cell and category, alongside coverage rows that
 * record when each cell and category pair was fetched and whether it came back empty. replace
 * writes areas, places, geometry, cell memberships and coverage in one transaction, then prunes
 * old coverage and cascades removals down to members, objects, boundary markers, areas and
 * geometry chunks. read joins memberships to objects for the requested cells, and currentNames
 * tests a point against the stored area outlines. Boundaries are stored as JSON text split across
 * chunk rows, and label enrichment goes to a separate CachedPlaceLabels instance.
 */
package ru.syritro.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable
import java.time.Duration
import org.json.JSONArray
import org.json.JSONException
import ru.syritro.domain.Coordinate
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.RoadPlace
import ru.syritro.domain.SettlementBoundary
import org.json.JSONObject

/** Persistent local storage for road objects. */
class SqlitePlaceObjectStore(
    context: Context,
    name: String? = "place_objects.db",
) : SQLiteOpenHelper(context.applicationContext, name, null, 4),
    PlaceObjectStore,
    Closeable {
    /**
     * The label cache gets its own database name, formed by adding "-labels" to this store's name;
     * a null name is passed on as null.
     */
    private val labels = CachedPlaceLabels(context, name?.let { "$it-labels" })

    /**
     * Delegates entirely to the label cache, always passing the fixed tag "online".
     */
    override fun enrich(places: List<RoadPlace>, towns: List<RoadPlace>): List<RoadPlace> =
        labels.enrich(places, towns, "online")

    /**
     * Closes the label cache first, then this helper's own database.
     */
    override fun close() {
        labels.close()
        super.close()
    }

    /**
     * geometry_chunks serves both places and areas: its owner key is prefixed "object:" or
     * "area:". The boundaries table holds only ids, marking which objects have stored geometry.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            "CREATE TABLE objects(id TEXT PRIMARY KEY, category TEXT NOT NULL, lat REAL NOT NULL, " +
                "lon REAL NOT NULL, name TEXT, brand TEXT, branded INTEGER NOT NULL, " +
                "settlement_type TEXT, capital INTEGER, locality TEXT, road_kilometer TEXT)",
        )
        database.execSQL("CREATE TABLE boundaries(id TEXT PRIMARY KEY)")
        database.execSQL("CREATE TABLE geometry_chunks(owner TEXT NOT NULL, part INTEGER NOT NULL, value TEXT NOT NULL, PRIMARY KEY(owner,part))")
        database.execSQL("CREATE TABLE areas(id TEXT PRIMARY KEY, names TEXT NOT NULL, " +
            "south REAL NOT NULL, north REAL NOT NULL, west REAL NOT NULL, east REAL NOT NULL, " +
            "fetched INTEGER NOT NULL)")
        database.execSQL("CREATE TABLE coverage(cell TEXT NOT NULL, category TEXT NOT NULL, " +
            "fetched INTEGER NOT NULL, empty INTEGER NOT NULL, PRIMARY KEY(cell,category))")
        database.execSQL("CREATE TABLE members(cell TEXT NOT NULL, category TEXT NOT NULL, " +
            "id TEXT NOT NULL, PRIMARY KEY(cell,category,id))")
        database.execSQL("CREATE INDEX member_object ON members(id)")
        database.execSQL("CREATE INDEX object_position ON objects(category,lat,lon)")
    }

    /**
     * Each step is guarded by the old version, so a database several versions behind runs every
     * step that applies.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 4) {
            // Reads the current column names (column 1 of each table_info row), so road_kilometer
            // is only added when it is absent.
            val oldColumns = database.rawQuery(
                "PRAGMA table_info(objects)",
                null,
            ).use { cursor ->
                buildSet {
                    while (cursor.moveToNext()) add(cursor.getString(1))
                }
            }
            if ("road_kilometer" !in oldColumns) {
                database.execSQL("ALTER TABLE objects ADD COLUMN road_kilometer TEXT")
            }
        }
        if (oldVersion < 2) database.execSQL("ALTER TABLE objects ADD COLUMN locality TEXT")
        // Moves every existing coverage timestamp back one day (86,400,000 ms). For example, a
        // fetched value of 1,000,000,000 becomes 913,600,000.
        if (oldVersion < 3) {
            database.execSQL(
                "UPDATE coverage SET fetched=fetched-?",
                arrayOf(Duration.ofDays(1).toMillis()),
            )
        }
    }

    /**
     * Empties the label cache, then all six tables in one transaction. No foreign keys are
     * declared, so the deletion order has no effect.
     */
    override fun clear() {
        labels.clear()
        writableDatabase.inTransaction {
            listOf(
                "geometry_chunks",
                "boundaries",
                "areas",
                "members",
                "coverage",
                "objects",
            )
                .forEach { delete(it, null, null) }
        }
    }

    /**
     * Returns null when no row exists for the pair. The empty flag is stored as an integer, 0 or
     * 1.
     */
    override fun coverage(cell: PlaceCell, category: PlaceCategory): Coverage? =
        readableDatabase.rawQuery(
            "SELECT fetched,empty FROM coverage WHERE cell=? AND category=?",
            arrayOf(cell.key, category.name),
        ).use { cursor ->
            if (cursor.moveToFirst()) Coverage(cursor.getLong(0), cursor.getInt(1) != 0) else null
        }

    /**
     * Cells are queried in groups of 200, so each statement binds at most 200 cell keys plus the
     * category names; 450 cells give three queries of 200, 200 and 50. The LinkedHashMap keeps the
     * first copy of each id in first-seen order.
     */
    override fun read(cells: Collection<PlaceCell>, categories: Set<PlaceCategory>): List<RoadPlace> {
        if (cells.isEmpty() || categories.isEmpty()) return emptyList()
        val result = LinkedHashMap<String, RoadPlace>()
        cells.chunked(200).forEach { group ->
            val arguments = group.map { it.key } + categories.map { it.name }
            val sql = "SELECT DISTINCT o.id,o.category,o.lat,o.lon,o.name,o.brand,o.branded," +
                "o.settlement_type,o.capital,b.id,o.locality,o.road_kilometer FROM objects o " +
                "JOIN members m ON m.id=o.id AND m.category=o.category " +
                "LEFT JOIN boundaries b ON b.id=o.id " +
                "WHERE m.cell IN (${group.joinToString { "?" }}) " +
                "AND o.category IN (${categories.joinToString { "?" }})"
            // DISTINCT removes duplicates only within one group, so the id check below also drops
            // places already read through an earlier group.
            readableDatabase.rawQuery(sql, arguments.toTypedArray()).use { cursor ->
                while (cursor.moveToNext()) {
                    if (cursor.getString(0) !in result) {
                        // The boundary column is non-null only when a boundaries marker exists;
                        // each such place then costs one more query to load its geometry chunks.
                        val place = RoadPlace(
                            id = cursor.getString(0),
                            category = PlaceCategory.valueOf(cursor.getString(1)),
                            position = Coordinate(cursor.getDouble(2), cursor.getDouble(3)),
                            name = cursor.readText(4),
                            brand = cursor.readText(5),
                            hasBrand = cursor.getInt(6) != 0,
                            settlementType = cursor.readText(7),
                            capitalLevel = if (cursor.isNull(8)) null else cursor.getInt(8),
                            boundary = if (cursor.isNull(9)) null else readGeometry("object:${cursor.getString(0)}"),
                            locality = cursor.readText(10),
                            roadKilometer = cursor.readText(11),
                        )
                        result[place.id] = place
                    }
                }
            }
        }
        return result.values.toList()
    }

    private fun Cursor.readText(column: Int): String? =
        if (isNull(column)) null else getString(column)

    /**
     * The SQL uses strict inequalities as a bounding-box prefilter, and the exact outline test
     * follows per row. Names from every matching area are merged into one set, so repeated names
     * appear once.
     */
    override fun currentNames(point: Coordinate): Set<String> =
        buildSet {
            readableDatabase.rawQuery(
                "SELECT id,names FROM areas WHERE south<? AND north>? AND west<? AND east>?",
                arrayOf(
                    point.latitude.toString(), point.latitude.toString(),
                    point.longitude.toString(), point.longitude.toString(),
                ),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val boundary = readGeometry("area:${cursor.getString(0)}")
                    // Skips areas whose geometry chunks are missing, or whose outline does not
                    // contain the point.
                    if (boundary?.contains(point) != true) continue
                    JSONArray(cursor.getString(1)).let { names -> repeat(names.length()) { add(names.getString(it)) } }
                }
            }
        }

    /**
     * Everything runs in one transaction, so a failed require or check, or a JSON error, throws
     * out of the block and rolls back the whole batch, including any pruning.
     */
    @Throws(JSONException::class)
    override fun replace(
        cells: List<PlaceCell>,
        categories: Set<PlaceCategory>,
        places: List<RoadPlace>,
        fetched: Long,
        areas: List<CachedPlaceArea>,
        complete: Boolean,
    ) {
        writableDatabase.inTransaction {
            areas.forEach { area ->
                val row = ContentValues().apply {
                    put("id", area.id)
                    put("names", JSONArray(area.names).toString())
                    put("south", area.boundary.south)
                    put("north", area.boundary.north)
                    put("west", area.boundary.west)
                    put("east", area.boundary.east)
                    put("fetched", fetched)
                }
                // insertWithOnConflict returns -1 on failure, which check turns into an
                // IllegalStateException.
                check(insertWithOnConflict("areas", null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1L) {
                    "Не удалось сохранить границу"
                }
                writeGeometry("area:${area.id}", area.boundary)
            }
            places.forEach { place ->
                with(place.position) {
                    // Every place must belong to one of the given categories and have a finite,
                    // in-range position; otherwise an IllegalArgumentException rejects the batch.
                    require(place.category in categories && latitude.isFinite() && latitude in -90.0..90.0 &&
                        longitude.isFinite() && longitude in -180.0..180.0)
                }
                val values = ContentValues().apply {
                    put("id", place.id)
                    put("category", place.category.name)
                    put("lat", place.position.latitude)
                    put("lon", place.position.longitude)
                    put("road_kilometer", place.roadKilometer)
                    put("locality", place.locality)
                    put("name", place.name)
                    put("brand", place.brand)
                    put("branded", if (place.hasBrand) 1 else 0)
                    put("settlement_type", place.settlementType)
                    if (place.capitalLevel == null) putNull("capital") else put("capital", place.capitalLevel)
                }
                check(insertWithOnConflict("objects", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) {
                    "Не удалось сохранить объект"
                }
                // The marker is removed and the geometry rewritten before the marker is re-added
                // only when a boundary exists, so a place that lost its outline keeps neither
                // marker nor chunks.
                delete("boundaries", "id=?", arrayOf(place.id))
                writeGeometry("object:${place.id}", place.boundary)
                if (place.boundary != null) {
                    insertOrThrow("boundaries", null, ContentValues().apply { put("id", place.id) })
                }
            }
            // Each cell is paired with each category. A complete fetch first drops the old
            // memberships, so places no longer returned disappear; a partial fetch keeps them and
            // only adds new ones.
            cells.forEach { cell ->
                categories.forEach { category ->
                    if (complete) {
                        delete("members", "cell=? AND category=?", arrayOf(cell.key, category.name))
                    }
                    // A place belongs to the cell it overlaps, or to every cell if it overlaps none of them.
                    val matches = places.filter { place ->
                        place.category == category &&
                            (place.overlaps(cell) ||
                                cells.none { other -> place.overlaps(other) })
                    }
                    // A partial result is stored one day older than fetched and never marked
                    // empty. It replaces any earlier row for the pair, including a complete one.
                    if (!complete) {
                        val partialRow = ContentValues().apply {
                            put("cell", cell.key)
                            put("category", category.name)
                            put("fetched", fetched - Duration.ofDays(1).toMillis())
                            put("empty", 0)
                        }
                        check(insertWithOnConflict("coverage", null, partialRow, SQLiteDatabase.CONFLICT_REPLACE) != -1L) {
                            "Не удалось сохранить неполное покрытие"
                        }
                    }
                    matches.forEach { place ->
                        val member = ContentValues().apply {
                            put("cell", cell.key)
                            put("category", category.name)
                            put("id", place.id)
                        }
                        check(insertWithOnConflict("members", null, member, SQLiteDatabase.CONFLICT_REPLACE) != -1L) {
                            "Не удалось привязать объект к ячейке"
                        }
                    }
                    // A complete fetch records the exact fetch time and sets empty to 1 when no
                    // place matched this cell and category.
                    if (complete) {
                        val row = ContentValues().apply {
                            put("cell", cell.key)
                            put("category", category.name)
                            put("fetched", fetched)
                            put("empty", if (matches.isEmpty()) 1 else 0)
                        }
                        check(insertWithOnConflict("coverage", null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1L) {
                            "Не удалось сохранить покрытие"
                        }
                    }
                }
            }
            // Pruning runs in dependency order: coverage first, then members without coverage,
            // objects without members, markers without objects, old areas, and finally orphaned
            // geometry. Each step relies on the deletions before it.
            execSQL("DELETE FROM coverage WHERE fetched < ?", arrayOf(fetched - Duration.ofDays(30).toMillis()))
            // LIMIT -1 OFFSET 2048 selects every row after the newest 2048. Ties on fetched are
            // ordered by rowid.
            execSQL("DELETE FROM coverage WHERE rowid IN (SELECT rowid FROM coverage ORDER BY fetched DESC,rowid DESC LIMIT -1 OFFSET 2048)")
            execSQL("DELETE FROM members WHERE NOT EXISTS (SELECT 1 FROM coverage c WHERE c.cell=members.cell AND c.category=members.category)")
            execSQL("DELETE FROM objects WHERE NOT EXISTS (SELECT 1 FROM members m WHERE m.id=objects.id)")
            execSQL("DELETE FROM boundaries WHERE NOT EXISTS (SELECT 1 FROM objects o WHERE o.id=boundaries.id)")
            execSQL("DELETE FROM areas WHERE fetched < ?", arrayOf(fetched - Duration.ofDays(30).toMillis()))
            execSQL("DELETE FROM areas WHERE rowid IN (SELECT rowid FROM areas ORDER BY fetched DESC,rowid DESC LIMIT -1 OFFSET 512)")
            // substr is 1-based, so position 8 skips the seven characters of "object:", and
            // position 6 below skips the five of "area:".
            execSQL("DELETE FROM geometry_chunks WHERE owner LIKE 'object:%' AND substr(owner,8) NOT IN (SELECT id FROM objects)")
            execSQL("DELETE FROM geometry_chunks WHERE owner LIKE 'area:%' AND substr(owner,6) NOT IN (SELECT id FROM areas)")
        }
    }

    /**
     * setTransactionSuccessful is reached only when the block returns normally, so a thrown
     * exception makes endTransaction roll back.
     */
    private inline fun SQLiteDatabase.inTransaction(block: SQLiteDatabase.() -> Unit) {
        beginTransaction()
        try {
            block()
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    /**
     * With a boundary, the test is whether the bounding box intersects the cell; without one, it
     * is whether the position falls inside the cell. Both comparisons include edges, so a point on
     * the line shared by two cells belongs to both.
     */
    private fun RoadPlace.overlaps(cell: PlaceCell): Boolean =
        boundary?.let { area ->
            area.south <= cell.north && area.north >= cell.south &&
                area.west <= cell.east && area.east >= cell.west
        } ?: (position.latitude in cell.south..cell.north &&
            position.longitude in cell.west..cell.east)

    /**
     * Existing chunks are always deleted first, so passing null clears stored geometry. The text
     * is cut into 32,000-character parts numbered from 0; 70,000 characters give parts 0, 1 and 2
     * of 32,000, 32,000 and 6,000.
     */
    @Throws(JSONException::class)
    private fun SQLiteDatabase.writeGeometry(owner: String, boundary: SettlementBoundary?) {
        delete("geometry_chunks", "owner=?", arrayOf(owner))
        boundary ?: return
        encodeBoundary(boundary).chunked(32_000).forEachIndexed { part, text ->
            insertOrThrow(
                "geometry_chunks",
                null,
                ContentValues().apply {
                    put("owner", owner)
                    put("part", part)
                    put("value", text)
                },
            )
        }
    }

    /**
     * Chunks are joined in part order. No rows give an empty string and a null result; malformed
     * text makes decodeBoundary throw JSONException.
     */
    private fun readGeometry(owner: String): SettlementBoundary? {
        val text = readableDatabase.rawQuery(
            "SELECT value FROM geometry_chunks WHERE owner=? ORDER BY part",
            arrayOf(owner),
        ).use { cursor ->
            buildString { while (cursor.moveToNext()) append(cursor.getString(0)) }
        }
        return text.takeIf(String::isNotEmpty)?.let(::decodeBoundary)
    }

}

/**
 * Each ring becomes an array of two-element [latitude, longitude] arrays.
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

/**
 * The output holds two keys, "outers" and "inners", each with a list of rings.
 */
internal fun encodeBoundary(boundary: SettlementBoundary): String =
    JSONObject()
        .put("outers", encodeBoundaryRings(boundary.outers))
        .put("inners", encodeBoundaryRings(boundary.inners))
        .toString()

/**
 * getJSONArray throws JSONException when the key is absent, so both keys must be present.
 */
private fun decodeBoundaryRings(json: JSONObject, name: String): List<List<Coordinate>> = json.getJSONArray(name).let { rings ->
    (0 until rings.length()).map { ringIndex ->
        val ring = rings.getJSONArray(ringIndex)
        (0 until ring.length()).map { pointIndex ->
            val point = ring.getJSONArray(pointIndex)
            // Index 0 is read as latitude and index 1 as longitude, matching the order written by
            // encodeBoundaryRings.
            Coordinate(point.getDouble(0), point.getDouble(1))
        }
    }
}

/**
 * Reverses encodeBoundary and rebuilds the boundary from the outer and inner rings.
 */
internal fun decodeBoundary(value: String): SettlementBoundary = JSONObject(value).let { json ->
    SettlementBoundary(decodeBoundaryRings(json, "outers"), decodeBoundaryRings(json, "inners"))
}
