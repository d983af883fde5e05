/*
 * Manages offline map packages in private storage: fetching the server catalog, downloading,
 * verifying and installing a package, listing and removing installed ones. Each package is a
 * `<id>.json` metadata file plus a `<id>-<sha256>.sqlite` database, and a package counts as
 * installed only when both exist. Install streams the gzip file to a `.part` file and unpacks it
 * to a `.tmp` file, checking sizes and SHA-256 at each stage. It then commits under a mutex that
 * also guards removal and `withInstalled`. The `state` flow reports transfer progress, and
 * `revision` is bumped whenever the installed set or the enabled flag changes.
 */
package ru.syritro.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest
import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import ru.syritro.BuildConfig

/**
 * Reads the whole stream but throws once the total would exceed the limit. The check runs before
 * each write, so at most `limit` bytes are ever buffered.
 */
internal fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(16 * 1024)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        require(output.size() + read <= limit) { "Каталог слишком большой" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/**
 * Finishes the digest and formats each byte as two lower-case hex digits, matching the hash format
 * that `parse` accepts.
 */
internal fun MessageDigest.hex() = digest().joinToString("") { "%02x".format(it) }

class OfflinePackages(private val context: Context, private val client: OkHttpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()) {
    /**
     * Place labels live in a separate database file and are closed together with this object.
     */
    internal val labels = CachedPlaceLabels(context, "offline_place_labels.db")
    private val folder = File(context.filesDir, "offline_packages").apply { mkdirs() }
    private val preferences = context.getSharedPreferences("offline_packages", Context.MODE_PRIVATE)
    /**
     * `SupervisorJob` keeps one failed transfer from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    val state = MutableStateFlow(PackageTransfer())
    /**
     * Observers can watch this counter to reload package data after install, remove or a toggle.
     */
    val revision = MutableStateFlow(0)
    /**
     * Holds the job launched by `start`, which `start` checks to allow only one of its transfers
     * at a time and `cancel` stops.
     */
    private var transfer: Job? = null

    /**
     * Defaults to true; the setter bumps `revision` so readers re-query.
     */
    var enabled: Boolean get() = preferences.getBoolean("enabled", true)
        set(value) { preferences.edit().putBoolean("enabled", value).apply(); revision.value++ }

    var server: String
        get() = PackageServerAddress.get(context)
        set(value) = PackageServerAddress.set(context, value)

    /**
     * The regex skips `.part`, `.tmp` and database files. Metadata files that fail to read or
     * parse are dropped silently, and so are those whose database file is missing.
     */
    fun installed(): List<OfflinePackage> = (folder.listFiles().orEmpty())
        .filter { it.name.matches(Regex("[a-z0-9-]+\\.json")) }
        .mapNotNull { file -> runCatching { OfflinePackage.parse(JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })) }.getOrNull() }
        .filter { File(folder, it.filename).isFile }.sortedBy { it.name }

    /**
     * The block runs under the mutex, so install and remove cannot replace or delete the files
     * while it uses them.
     */
    suspend fun <T> withInstalled(block: (List<Pair<OfflinePackage, File>>) -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock { block(installed().map { it to File(folder, it.filename) }) }
    }

    suspend fun catalog(): List<OfflinePackage> = withContext(Dispatchers.IO) {
        val base = validateServer(server)
        val url = base.resolve("${base.path.trimEnd('/')}/catalog.json").toString()
        val root = JSONObject(request(url) { response ->
            val body = response.body ?: error("Пустой каталог")
            // An unknown length (-1) passes here; `readBytesLimited` still caps the body.
            require(body.contentLength() <= 8_000_000)
            body.byteStream().use { it.readBytesLimited(8_000_000).toString(Charsets.UTF_8) }
        })
        // At most 100 packages are accepted, and any invalid entry or repeated id fails the whole
        // catalog.
        require(root.getInt("schema") == 1); val array = root.getJSONArray("packages"); require(array.length() <= 100)
        (0 until array.length()).map { OfflinePackage.parse(array.getJSONObject(it)) }.also { require(it.map(OfflinePackage::id).distinct().size == it.size) }
    }

    fun start(spec: OfflinePackage): Boolean {
        if (transfer?.isActive == true) return false
        // The state is set before launching, so observers see the transfer as running immediately.
        state.value = PackageTransfer(spec.id, "Скачиваем ${spec.name}", 0, true)
        transfer = scope.launch {
            // Cancellation is rethrown so the coroutine ends as cancelled; other errors only
            // update the message.
            try { install(spec) } catch (error: CancellationException) {
                state.value = PackageTransfer(spec.id, "Скачивание отменено"); throw error
            } catch (error: Exception) { state.value = PackageTransfer(spec.id, "Не удалось скачать: ${error.message}"); return@launch }
            state.value = PackageTransfer(spec.id, "${spec.name}: пакет установлен", 100)
        }
        return true
    }

    fun cancel() { transfer?.cancel() }

    // Returns the revision value seen before this install bumped it.
    suspend fun install(spec: OfflinePackage, onProgress: (Int) -> Unit = {}): Int = withContext(Dispatchers.IO) {
        val base = validateServer(server)
        // The url must be a bare file name with no slash, so it always resolves inside the
        // server's base path.
        require(spec.url.matches(Regex("[a-z0-9.-]+\\.sqlite\\.gz"))) { "Некорректный адрес пакета" }
        val url = base.resolve("${base.path.trimEnd('/')}/${spec.url}").toString()
        // Both the compressed and the unpacked file exist at once, plus a 16 MB margin.
        val archive = File(folder, "${spec.id}.part"); val unpacked = File(folder, "${spec.id}.tmp"); val limit = spec.bytes + spec.unpackedBytes + 16_000_000
        require(folder.usableSpace > limit) { "Недостаточно места для пакета" }
        try {
            request(url) { response ->
                val body = response.body ?: error("Пустой файл")
                // The server is asked for identity encoding, so a known length must equal the gzip
                // size exactly.
                if (body.contentLength() >= 0) require(body.contentLength() == spec.bytes) { "Размер файла изменился; обновите каталог" }
                val digest = MessageDigest.getInstance("SHA-256"); var read = 0L
                body.byteStream().use { input -> archive.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        // The blocking read loop checks for cancellation on every buffer.
                        currentCoroutineContext().ensureActive(); val count = input.read(buffer); if (count < 0) break
                        read += count; require(read <= spec.bytes) { "Размер файла превышен" }
                        digest.update(buffer, 0, count); output.write(buffer, 0, count)
                        // Download fills 0–75 %: with 500 of 1000 bytes read, 500*75/1000 gives
                        // 37.
                        val percent = (read * 75 / spec.bytes).toInt(); state.value = PackageTransfer(spec.id, "Скачиваем ${spec.name}", percent, true); onProgress(percent)
                    }
                } }
                require(read == spec.bytes && digest.hex() == spec.gzipSha256) { "Файл повреждён: контрольная сумма не совпала" }
            }
            val digest = MessageDigest.getInstance("SHA-256"); var written = 0L
            GZIPInputStream(archive.inputStream()).use { input -> unpacked.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                while (true) {
                    currentCoroutineContext().ensureActive(); val count = input.read(buffer); if (count < 0) break
                    written += count; require(written <= spec.unpackedBytes) { "Размер распаковки превышен" }
                    digest.update(buffer, 0, count); output.write(buffer, 0, count)
                    // Unpacking fills 75–95 %: with half unpacked, 75 + 20*0.5 gives 85; `start`
                    // sets 100 at the end.
                    state.value = PackageTransfer(spec.id, "Проверяем ${spec.name}", 75 + (20 * written / spec.unpackedBytes).toInt(), true)
                }
                // Flushes the unpacked database to disk before it is opened for checks and
                // renamed.
                output.fd.sync()
            } }
            require(written == spec.unpackedBytes && digest.hex() == spec.sha256) { "Распакованный пакет повреждён" }
            validateDatabase(unpacked)
            // This is the last point where cancellation discards the work; after it the commit
            // runs to the end.
            currentCoroutineContext().ensureActive()
            mutex.withLock {
            // The previous spec must be read before its metadata file is overwritten below.
            val previous = installed().firstOrNull { it.id == spec.id }
            val final = File(folder, spec.filename)
            // An existing file with the same name has the same verified hash, so the new copy is
            // dropped.
            if (!final.exists()) check(unpacked.renameTo(final)) { "Не удалось сохранить пакет" }
            else unpacked.delete()
            val meta = AtomicFile(File(folder, "${spec.id}.json")); val out = meta.startWrite()
            // `AtomicFile` commits the metadata only on `finishWrite`; on failure `failWrite`
            // discards the partial write.
            try { out.write(spec.json().toString().toByteArray(Charsets.UTF_8)); meta.finishWrite(out) } catch (error: Throwable) { meta.failWrite(out); throw error }
            // The old database is deleted only after the new metadata points elsewhere.
            previous?.takeIf { it.filename != spec.filename }?.let { File(folder, it.filename).delete() }
            revision.value++
            }
        } finally { archive.delete(); unpacked.delete() }
    }

    /**
     * Does nothing for an id that is not installed. Removing the metadata first makes `installed`
     * stop listing the package.
     */
    suspend fun remove(id: String): Unit = withContext(Dispatchers.IO) { mutex.withLock {
        installed().firstOrNull { it.id == id }?.let {
            AtomicFile(File(folder, "${it.id}.json")).delete(); File(folder, it.filename).delete(); revision.value++
        }
    } }

    private suspend fun <T> request(url: String, read: suspend (Response) -> T): T = coroutineScope {
        // Identity encoding keeps the downloaded bytes exactly the gzip file whose hash the
        // catalog lists.
        val call = client.newCall(Request.Builder().url(url).header("Accept-Encoding", "identity").build())
        // Aborts the blocking HTTP call once this scope is cancelled.
        val cancellation = launch(start = CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } catch (error: Throwable) { call.cancel(); throw error }
        }
        // Non-2xx responses throw with the status code. If the scope was cancelled, `ensureActive`
        // turns the I/O error from `call.cancel` into a cancellation.
        try { call.execute().use { response ->
            if (!response.isSuccessful) error("Сервер ответил ${response.code}")
            read(response)
        } } catch (error: Exception) { coroutineContext.ensureActive(); throw error } finally { cancellation.cancel() }
    }

    /**
     * Cancels any running transfer; the scope cannot be reused afterwards.
     */
    fun close() { scope.cancel(); labels.close() }

    companion object {
        fun validateServer(value: String): URI {
            // Appending a slash keeps the last path segment when relative paths are resolved.
            val normalized = value.trim().trimEnd('/') + "/"; val uri = URI(normalized)
            require(uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null) { "Укажите адрес сервера http://… или https://…" }
            if (uri.scheme == "http") {
                val parts = uri.host.split('.'); val octets = parts.mapNotNull { it.toIntOrNull()?.takeIf { n -> n in 0..255 } }
                val local = uri.host == "localhost" || parts.size == 4 && octets.size == 4 && (octets[0] == 127 || octets[0] == 10 || octets[0] == 192 && octets[1] == 168 || octets[0] == 172 && octets[1] in 16..31)
                // Debug builds also allow one fixed test host on the default port.
                val debugAlias = BuildConfig.DEBUG && uri.host.equals("packages-test.example", true) && uri.port in listOf(-1, 80)
                require(local || debugAlias) { "Для внешнего сервера нужен HTTPS" }
            }
            return uri
        }

        /**
         * Opens the unpacked database and checks four things: SQLite has RTree, quick_check
         * reports ok, and the metadata format contains `research-v1`. The features and geometry
         * tables must also join their indexes with the expected columns.
         */
        fun validateDatabase(file: File) {
            PackageDatabase.open(file).use { database ->
                database.rawQuery("SELECT sqlite_compileoption_used('ENABLE_RTREE')", null).use { check(it.moveToFirst() && it.getInt(0) == 1) { "SQLite без поддержки RTree" } }
                database.rawQuery("PRAGMA quick_check", null).use { check(it.moveToFirst() && it.getString(0) == "ok") { "База повреждена" } }
                database.rawQuery("SELECT value FROM metadata WHERE key='format'", null).use { check(it.moveToFirst() && it.getString(0).orEmpty().contains("research-v1")) { "Неизвестный формат базы" } }
                // These queries need no row; they throw if a table or column is missing.
                database.rawQuery("SELECT f.id,f.category,f.lon,f.lat,f.name,f.brand,f.capital,f.tags FROM features f JOIN feature_index i ON i.rowid=f.rowid LIMIT 1", null).use { it.moveToFirst() }
                database.rawQuery("SELECT g.owner,g.kind,g.name,g.west,g.south,g.east,g.north,length(g.wkb) FROM geometry g JOIN geometry_index i ON i.rowid=g.rowid LIMIT 1", null).use { it.moveToFirst() }
            }
        }
    }
}
