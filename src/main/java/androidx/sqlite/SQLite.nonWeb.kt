/*
 * Runs one statement by preparing it, stepping once, then closing it.
 */
@file:JvmName("SQLite")
@file:JvmMultifileClass

package androidx.sqlite

public fun SQLiteConnection.execSQL(sql: String) {
    prepare(sql).use { stmt -> stmt.step() }
}
