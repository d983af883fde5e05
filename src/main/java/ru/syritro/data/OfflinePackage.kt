/*
 * Describes one downloadable offline package and converts it to and from catalog JSON. `parse`
 * checks every field it reads, and `json` writes the same keys back. That lets a spec round-trip
 * through the stored metadata file.
 */
package ru.syritro.data

import org.json.JSONArray
import org.json.JSONObject

data class OfflinePackage(
    val id: String,
    val name: String,
    val version: String,
    val timestamp: String,
    val url: String,
    val bytes: Long,
    val unpackedBytes: Long,
    val sha256: String,
    val gzipSha256: String,
    val cells: Set<String>
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("version", version)
        .put("data_timestamp", timestamp).put("format", "research-v1")
        .put("url", url).put("bytes", bytes).put("unpacked_bytes", unpackedBytes)
        .put("sha256", sha256).put("gzip_sha256", gzipSha256)
        .put("safe_cells", JSONArray(cells.sorted()))

    /**
     * The name includes the unpacked hash, so a changed package with the same id lands in a new
     * database file.
     */
    val filename: String get() = "$id-$sha256.sqlite"

    companion object {
        fun parse(j: JSONObject): OfflinePackage {
            // The id becomes part of file names, so only 1 to 64 lower-case letters, digits and
            // hyphens pass.
            val id = j.getString("id"); require(Regex("[a-z0-9-]{1,64}").matches(id))
            require(j.getString("format") == "research-v1") {
                "Формат пакета не поддерживается"
            }
            val sha = j.getString("sha256")
            val gz = j.getString("gzip_sha256")
            require(listOf(sha, gz).all { Regex("[a-f0-9]{64}").matches(it) })
            val bytes = j.getLong("bytes")
            val unpacked = j.getLong("unpacked_bytes")
            // Zero sizes are rejected because install later divides progress by both sizes.
            require(bytes in 1..1_000_000_000 && unpacked in 1..2_000_000_000)
            val cellsArray = j.getJSONArray("safe_cells")
            require(cellsArray.length() <= 200_000)
            // Duplicate cells collapse into the set.
            val cells = (0 until cellsArray.length()).map { cellsArray.getString(it) }.toSet()
            require(cells.all {
                val parts = it.split(':')
                // A cell must look like "y:x", with y in 0..719 and x in 0..1439. A non-numeric
                // part gives null, which no range contains, so the cell is rejected.
                parts.size == 2 && parts[0].toIntOrNull() in 0 until 720 &&
                    parts[1].toIntOrNull() in 0 until 1440
            })
            // Name, version and timestamp are truncated rather than rejected; the url is checked
            // only by install.
            return OfflinePackage(
                id, j.getString("name").take(200), j.getString("version").take(80),
                j.getString("data_timestamp").take(80), j.getString("url"),
                bytes, unpacked, sha, gz, cells
            )
        }
    }
}
