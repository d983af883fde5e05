/*
 * Wraps one SQLiteConnection opened with the bundled driver. rawQuery prepares and binds a
 * statement and hands it to a PackageCursor, which shares this object's stats. execSQL runs a
 * single statement to its first step and then closes it.
 */
package ru.syritro.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.Closeable
import java.io.File

/**
 * Обёртка над SQLiteConnection с API в духе android.database:
 * rawQuery → курсор (moveToFirst/moveToNext/getString/…), execSQL.
 */
class PackageDatabase private constructor(private val connection: SQLiteConnection) : Closeable {

    /** Время и шаги запросов. */
    val stats = QueryStats()

    /**
     * Only statement preparation is timed here, and stepping is timed by the cursor. Arguments
     * bind as text at 1-based positions. On success the caller owns the returned cursor and must
     * close it.
     */
    fun rawQuery(sql: String, args: Array<String>?): PackageCursor {
        val start = System.nanoTime()
        val statement = connection.prepare(sql)
        stats.nanos += System.nanoTime() - start
        try {
            args?.forEachIndexed { index, value -> statement.bindText(index + 1, value) }
            return PackageCursor(statement, stats)
        } catch (error: Throwable) {
            // If binding fails, the prepared statement would leak because no cursor took
            // ownership, so it is closed before the error is rethrown.
            statement.close()
            throw error
        }
    }

    fun execSQL(sql: String, args: Array<Any?> = emptyArray()) {
        connection.prepare(sql).use { statement ->
            args.forEachIndexed { index, value ->
                when (value) {
                    // The Double/Float branch must come before Number. Otherwise 1.5 would match
                    // Number and be stored as long 1. Int, Long, Short and Byte bind as long, and
                    // anything else, such as a Boolean, binds as its toString text.
                    null -> statement.bindNull(index + 1)
                    is ByteArray -> statement.bindBlob(index + 1, value)
                    is Double, is Float -> statement.bindDouble(index + 1, value.toDouble())
                    is Number -> statement.bindLong(index + 1, value.toLong())
                    else -> statement.bindText(index + 1, value.toString())
                }
            }
            // The step runs once and its result is ignored. This suits statements that return no
            // rows, and it is not counted in stats.
            statement.step()
        }
    }

    override fun close() = connection.close()

    companion object {
        fun open(file: File, readOnly: Boolean = true): PackageDatabase {
            // A read-only open needs an existing file, while a read/write open may create one.
            require(!readOnly || file.isFile)
            // Флаги открытия: 1 — только чтение, 6 — чтение/запись с созданием.
            val connection = BundledSQLiteDriver().open(
                file.path,
                if (readOnly) 1 else 6,
            )
            return PackageDatabase(connection)
        }
    }
}
