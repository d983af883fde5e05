/*
 * Reads rows from a prepared SQLite statement through a small cursor API. Each move call steps the
 * statement once and adds its time and step count to the shared QueryStats. The cursor owns the
 * statement and closes it in close().
 */
package ru.syritro.data

import androidx.sqlite.SQLiteStatement
import java.io.Closeable

/** Курсор по результату запроса: moveToFirst/moveToNext выполняют шаг оператора. */
class PackageCursor(
    private val statement: SQLiteStatement,
    private val stats: QueryStats,
) : Closeable {

    /**
     * Time and the step count are added in finally, so a failed step is still counted. The last
     * step that returns false at the end of the rows also counts.
     */
    private fun step(): Boolean {
        val start = System.nanoTime()
        try {
            return statement.step()
        } finally {
            stats.nanos += System.nanoTime() - start
            stats.steps += 1
        }
    }

    /**
     * Both moves just step, so moveToFirst does not rewind a cursor that has already advanced.
     */
    fun moveToFirst(): Boolean = step()
    fun moveToNext(): Boolean = step()

    fun getString(i: Int): String? = if (statement.isNull(i)) null else statement.getText(i)
    fun getBlob(i: Int): ByteArray = statement.getBlob(i)
    /**
     * The 64-bit column value is narrowed with toInt, so values outside the Int range wrap.
     */
    fun getInt(i: Int): Int = statement.getLong(i).toInt()
    fun getDouble(i: Int): Double = statement.getDouble(i)
    fun isNull(i: Int): Boolean = statement.isNull(i)

    override fun close() = statement.close()
}
