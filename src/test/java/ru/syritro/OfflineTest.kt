/*
 * Tests of offline place packages: install from the catalog, place search along a route with the
 * places service unreachable, and deletion. They also cover refusing a wrong size or checksum,
 * cancelling a download, checking catalog entries and server addresses, the package SQLite
 * wrapper, and WKB polygon decoding. Results are checked both through OfflinePackages state and by
 * listing the offline_packages folder under filesDir, so refused or cancelled transfers must leave
 * no file there. Network cases use StubServer or an HttpServer the test starts on a local port.
 */
package ru.syritro

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.syritro.data.OfflinePackage
import ru.syritro.data.OfflinePackages
import ru.syritro.data.PackageDatabase
import ru.syritro.data.decodeWkb
import ru.syritro.domain.Coordinate
import ru.syritro.launcher.Host
import ru.syritro.launcher.StubServer

/** J11: offline place packages. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    @After
    fun finish() = Host.finish()

    /**
     * A getter, so each access resolves the folder through Host.application of the current test.
     */
    private val folder get() = File(Host.application.filesDir, "offline_packages")

    /**
     * Runs the suspend block to completion and returns its exception message, or null on success;
     * tests compare message texts to tell which check failed.
     */
    private fun failure(block: suspend () -> Unit): String? = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test
    fun aPackageIsInstalledFromTheCatalogSearchedWithoutOverpassAndDeleted() {
        // Nothing listens where the places service points, so places can only come from the package.
        val activity = Host.launch(places = "http://127.0.0.1:9/api/interpreter").get()
        activity.settings("Офлайн-данные")
        val name = "Тестовый маршрут (Ивановка – Светлогорск – Озёрное)"
        assertTrue(Host.until { dialog().root().texts().contains(name) })
        dialog().root().described("Загрузить: $name").performClick()
        // The install is finished when the row's action changes from Загрузить to Удалить.
        assertTrue(Host.until { dialog().root().all().any { it.contentDescription == "Удалить: $name" } })
        assertEquals("$name: пакет установлен", activity.providers.offlinePackages.state.value.text)
        assertEquals(100, activity.providers.offlinePackages.state.value.percent)
        dialog().dismiss()

        Host.fix(55.7, 37.9)
        activity.routeTo(55.7, 38.5)
        // Allowed up to 60 000 ms; the station name can only come from the installed package.
        assertTrue(Host.until(60_000) { activity.screen().texts().contains("АЗС: Лукойл") })
        assertTrue(activity.screen().texts().contains("Оффлайн · данные OSM 2024-06-01"))
        // Diagnostics must confirm that Overpass was not queried for this search.
        assertTrue(activity.providers.placesDiagnostics.snapshot().contains("Overpass не используется"))

        activity.settings("Офлайн-данные")
        dialog().root().described("Удалить: $name").performClick()
        // Deleting removes the package from installed() and its .sqlite file from the folder.
        assertTrue(Host.until { activity.providers.offlinePackages.installed().isEmpty() })
        assertTrue(folder.listFiles().orEmpty().none { it.name.endsWith(".sqlite") })
    }

    @Test
    fun aWrongSizeOrHashIsRefusedAndLeavesNoFile() {
        // A standalone OfflinePackages pointed at the stub server, closed at the end of the test.
        val packages = OfflinePackages(Host.application)
        packages.server = StubServer.url
        val spec = runBlocking { packages.catalog() }.single()
        // Each install alters one field of the real catalog entry, and the message shows which
        // check refused it: byte size, compressed checksum, unpacked checksum.
        assertEquals("Размер файла изменился; обновите каталог", failure { packages.install(spec.copy(bytes = spec.bytes + 1)) })
        assertEquals("Файл повреждён: контрольная сумма не совпала", failure { packages.install(spec.copy(gzipSha256 = "0".repeat(64))) })
        assertEquals("Распакованный пакет повреждён", failure { packages.install(spec.copy(sha256 = "0".repeat(64))) })
        // After all three refusals nothing is in the folder and nothing is listed as installed.
        assertTrue(folder.listFiles().orEmpty().isEmpty())
        assertTrue(packages.installed().isEmpty())
        packages.close()
    }

    @Test
    fun cancelStopsATransfer() {
        val started = java.util.concurrent.CountDownLatch(1)
        // Port 0 lets the system pick a free port, read back later through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, 100_000)
                exchange.responseBody.write(ByteArray(1_000))
                exchange.responseBody.flush()
                started.countDown()
                // runCatching keeps an interrupted sleep from throwing out of the handler.
                runCatching { Thread.sleep(10_000) }
                exchange.close()
            }
            // Without an executor, HttpServer runs handlers on its dispatcher thread, so a
            // separate pool keeps the sleeping handler off it.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        val packages = OfflinePackages(Host.application)
        packages.server = "http://127.0.0.1:${server.address.port}"
        // The declared size of 100 000 matches the length the handler announces.
        val spec = OfflinePackage("slow", "Медленный", "1", "2024", "slow.sqlite.gz", 100_000, 200_000, "a".repeat(64), "b".repeat(64), emptySet())
        // start reports that the transfer began; the latch then proves bytes were flowing before
        // cancel.
        assertTrue(packages.start(spec))
        assertTrue(started.await(10, java.util.concurrent.TimeUnit.SECONDS))
        packages.cancel()
        // The test waits for running to clear before checking the message and the empty folder.
        assertTrue(Host.until { !packages.state.value.running })
        assertEquals("Скачивание отменено", packages.state.value.text)
        assertTrue(folder.listFiles().orEmpty().isEmpty())
        packages.close()
        server.stop(0)
    }

    @Test
    fun catalogEntriesAndServerAddressesAreChecked() {
        val good = OfflinePackage("region-1", "Регион", "1", "2024", "region-1.sqlite.gz", 10, 20, "a".repeat(64), "b".repeat(64), setOf("582:871")).json()
        assertEquals("region-1", OfflinePackage.parse(good).id)
        // Each pair overwrites one key in a fresh copy of the valid entry, and every variant must
        // fail to parse: a path-like id, another format, and two safe_cells lists.
        listOf("id" to "../etc", "format" to "other-v2", "safe_cells" to org.json.JSONArray(listOf("720:1")), "safe_cells" to org.json.JSONArray(listOf("1:x")))
            .forEach { (key, value) ->
                assertTrue("$key=$value", runCatching { OfflinePackage.parse(org.json.JSONObject(good.toString()).put(key, value)) }.isFailure)
            }
        // Plain http to a public host is refused with this message, while https to a public host
        // and http to a private LAN address pass.
        assertEquals("Для внешнего сервера нужен HTTPS", runCatching { OfflinePackages.validateServer("http://example.com") }.exceptionOrNull()?.message)
        OfflinePackages.validateServer("https://example.com/packages/")
        OfflinePackages.validateServer("http://192.168.1.5:8088")
    }

    @Test
    fun aPackageDatabaseKeepsFractionalValues() {
        // The temporary file is deleted right away so that open creates the database itself.
        val file = File.createTempFile("package", ".sqlite").apply { delete(); deleteOnExit() }
        PackageDatabase.open(file, readOnly = false).use { database ->
            database.execSQL("CREATE TABLE objects(lat REAL, lon REAL)")
            // 37.62f is a Float, so reading it back as a double needs a 1e-5 tolerance, while
            // 55.75 must come back exact.
            database.execSQL("INSERT INTO objects VALUES(?, ?)", arrayOf(55.75, 37.62f))
            database.rawQuery("SELECT lat, lon FROM objects", null).use { cursor ->
                assertTrue(cursor.moveToFirst())
                assertEquals(55.75, cursor.getDouble(0), 0.0)
                assertEquals(37.62, cursor.getDouble(1), 1e-5)
            }
        }
    }

    /**
     * Writes a WKB ring: the point count, then each point as longitude before latitude, in the
     * buffer's current byte order.
     */
    private fun ring(buffer: ByteBuffer, vararg points: Pair<Double, Double>) {
        buffer.putInt(points.size)
        points.forEach { (lat, lon) -> buffer.putDouble(lon).putDouble(lat) }
    }

    @Test
    fun polygonAndMultipolygonWkbDecode() {
        // The square closes on its first point: 5 points of 16 bytes make 80; the 4-point hole
        // makes 64.
        val square = arrayOf(55.0 to 37.0, 55.0 to 37.1, 55.1 to 37.1, 55.1 to 37.0, 55.0 to 37.0)
        val hole = arrayOf(55.04 to 37.04, 55.04 to 37.06, 55.06 to 37.06, 55.04 to 37.04)
        // 9 header bytes (order flag, type, ring count), then 4 + 80 for the square and 4 + 64 for
        // the hole.
        val polygon = ByteBuffer.allocate(9 + 4 + 80 + 4 + 64).order(ByteOrder.LITTLE_ENDIAN)
        // Flag 1 means little-endian; type 3 is a polygon with 2 rings, the first outer and the
        // second a hole.
        polygon.put(1).putInt(3).putInt(2)
        ring(polygon, *square)
        ring(polygon, *hole)
        val decoded = decodeWkb(polygon.array())
        assertEquals(1, decoded.outers.size)
        assertEquals(1, decoded.inners.size)
        // 55.02, 37.02 lies in the square and outside the hole; 55.05, 37.055 lies in the hole, so
        // it is not in the polygon.
        assertTrue(Coordinate(55.02, 37.02) in decoded)
        assertFalse(Coordinate(55.05, 37.055) in decoded)

        // A multipolygon whose second member is big-endian.
        val multi = ByteBuffer.allocate(9 + (9 + 4 + 80) * 2)
        // Type 6 is a multipolygon with 2 members; each member is a full polygon with its own
        // order flag, sized 9 + 4 + 80.
        multi.order(ByteOrder.LITTLE_ENDIAN).put(1).putInt(6).putInt(2)
        multi.put(1).putInt(3).putInt(1)
        ring(multi, *square)
        // The buffer switches to big-endian before the 0 flag, so this member's ints and doubles
        // match its flag.
        multi.order(ByteOrder.BIG_ENDIAN).put(0).putInt(3).putInt(1)
        // The second square is the first one shifted one degree north.
        ring(multi, *square.map { (lat, lon) -> lat + 1 to lon }.toTypedArray())
        assertEquals(2, decodeWkb(multi.array()).outers.size)
        // A single trailing extra byte makes decoding fail.
        assertTrue(runCatching { decodeWkb(multi.array() + 0) }.isFailure)
    }
}
