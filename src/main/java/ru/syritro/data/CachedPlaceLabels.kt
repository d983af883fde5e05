/*
 * Caches the labels that enrichPlaceLabels computes for places, in a SQLite table with one row per
 * source and place id. enrich first hashes the towns into a town stamp. For each place it then
 * looks for a row whose stamp joins that hash with the place position. A hit reuses the stored
 * value, and a miss calls compute and stores the result. All lookups and inserts run in one
 * transaction, which commits only if enrichment completes without throwing.
 */
package ru.syritro.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable
import java.nio.ByteBuffer
import java.security.MessageDigest
import ru.syritro.domain.RoadPlace
import ru.syritro.domain.enrichPlaceLabels

class CachedPlaceLabels(
    context: Context,
    name: String? = "place_labels.db"
) : SQLiteOpenHelper(context.applicationContext, name, null, 1), Closeable {
    override fun onCreate(db: SQLiteDatabase) {
        // value may be null, so a place whose computed label is null is cached too.
        db.execSQL("CREATE TABLE labels(source TEXT NOT NULL,id TEXT NOT NULL,stamp TEXT NOT NULL,value TEXT,PRIMARY KEY(source,id))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun clear() {
        writableDatabase.delete("labels", null, null)
    }

    fun enrich(
        places: List<RoadPlace>,
        towns: List<RoadPlace>,
        source: String,
        report: (String) -> Unit = {}
    ): List<RoadPlace> {
        val digest = MessageDigest.getInstance("SHA-256")
        val number = ByteBuffer.allocate(8)
        // Length-prefixed so that adjacent values cannot run together in the hash
        fun add(value: String) {
            val bytes = value.toByteArray()
            digest.update(bytes.size.toString().toByteArray())
            digest.update(0)
            digest.update(bytes)
        }
        fun coordinate(value: Double) {
            // Resetting the position lets each double fill exactly the 8 bytes of the buffer
            // again.
            number.clear()
            digest.update(number.putDouble(value).array())
        }
        // Sorting by id makes the stamp independent of the order in which towns are passed.
        towns.sortedBy { it.id }.forEach { town ->
            add(town.id)
            add(town.name ?: "")
            town.boundary?.let { boundary ->
                for (rings in listOf(boundary.outers, boundary.inners)) {
                    // Ring and point counts go in before their contents, so the same coordinates
                    // grouped differently produce different hashes.
                    add(rings.size.toString())
                    rings.forEach { ring ->
                        add(ring.size.toString())
                        ring.forEach {
                            coordinate(it.latitude)
                            coordinate(it.longitude)
                        }
                    }
                }
            }
        }
        // Hex of the 32-byte hash, giving 64 characters; any change to town ids, names or
        // boundaries gives a new stamp, so older rows stop matching.
        val townStamp = digest.digest().joinToString("") { "%02x".format(it) }
        var computed = 0
        var hits = 0
        val database = writableDatabase
        database.beginTransaction()
        try {
            val result = places.enrichPlaceLabels(towns) { place, compute ->
                val stamp = "$townStamp:${place.position.latitude}:${place.position.longitude}"
                val found = database.rawQuery(
                    "SELECT value FROM labels WHERE source=? AND id=? AND stamp=?",
                    arrayOf(source, place.id, stamp)
                ).use { cursor ->
                    val moved = cursor.moveToFirst()
                    // Pairs row existence with the value, so a stored null still counts as a hit
                    // and is not recomputed.
                    moved to if (moved && !cursor.isNull(0)) cursor.getString(0) else null
                }
                if (found.first) hits++ else computed++
                val value = if (found.first) found.second else compute()
                // CONFLICT_REPLACE overwrites the row left by an older stamp for the same source
                // and id; a failed insert makes check throw, which rolls the transaction back.
                if (!found.first) check(
                    database.insertWithOnConflict(
                        "labels",
                        null,
                        ContentValues().apply {
                            put("source", source)
                            put("id", place.id)
                            put("stamp", stamp)
                            put("value", value)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE
                    ) != -1L
                )
                value
            }
            database.setTransactionSuccessful()
            report("PERF_LABEL_CACHE hits=$hits computed=$computed")
            return result
        } finally {
            // If setTransactionSuccessful was not reached, this discards every insert made during
            // the call.
            database.endTransaction()
        }
    }
}
