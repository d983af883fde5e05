// Stand-in for androidx.sqlite's bundled driver (not served to this build), written for this
// project over the served org.xerial:sqlite-jdbc driver, which bundles SQLite with RTree.
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLiteConnection
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteOpenMode

class BundledSQLiteDriver {
    /** flags: 1 opens read-only; 6 opens read-write and creates a missing file. */
    fun open(fileName: String, flags: Int): SQLiteConnection {
        val config = SQLiteConfig()
        if (flags and 2 == 0) config.setReadOnly(true)
        if (flags and 4 == 0) config.resetOpenMode(SQLiteOpenMode.CREATE)
        return SQLiteConnection(config.createConnection("jdbc:sqlite:$fileName"))
    }
}
