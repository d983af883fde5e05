// Stand-in for androidx.sqlite (not served to this build), written for this project over the
// served org.xerial:sqlite-jdbc driver. Only the members that PackageDatabase, PackageCursor and
// SQLite.nonWeb.kt call.
package androidx.sqlite

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

class SQLiteConnection internal constructor(private val connection: Connection) : AutoCloseable {
    fun prepare(sql: String): SQLiteStatement = SQLiteStatement(connection.prepareStatement(sql))

    override fun close() = connection.close()
}

/** Bind indexes count from 1, column indexes from 0, as in androidx.sqlite. */
class SQLiteStatement internal constructor(private val statement: PreparedStatement) : AutoCloseable {
    private var rows: ResultSet? = null
    private var executed = false

    /** Runs the statement on the first call; each call then moves to the next row, false at the end. */
    fun step(): Boolean {
        if (!executed) {
            executed = true
            if (statement.execute()) rows = statement.resultSet
        }
        return rows?.next() ?: false
    }

    fun bindText(index: Int, value: String) = statement.setString(index, value)
    fun bindLong(index: Int, value: Long) = statement.setLong(index, value)
    fun bindDouble(index: Int, value: Double) = statement.setDouble(index, value)
    fun bindBlob(index: Int, value: ByteArray) = statement.setBytes(index, value)
    fun bindNull(index: Int) = statement.setObject(index, null)

    private fun row(): ResultSet = checkNotNull(rows) { "Нет строки результата" }
    fun isNull(index: Int): Boolean = row().getObject(index + 1) == null
    fun getText(index: Int): String = row().getString(index + 1)
    fun getLong(index: Int): Long = row().getLong(index + 1)
    fun getDouble(index: Int): Double = row().getDouble(index + 1)
    fun getBlob(index: Int): ByteArray = row().getBytes(index + 1) ?: ByteArray(0)

    override fun close() {
        rows?.close()
        statement.close()
    }
}
