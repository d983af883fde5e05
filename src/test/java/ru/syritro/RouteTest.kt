/*
 * Covers building a route, rerouting and the speed-limit badge through the UI, plus parsing of
 * OSRM answers against an in-process HTTP server. The UI tests feed positions with Host.fix, and
 * each call advances the looper clock by one second, so the order and number of fixes set the
 * timing the app sees. The parsing test calls OsrmRoutingProvider directly. It changes the
 * server's status and body between calls and checks either the error message or the parsed route.
 */
package ru.syritro

import android.widget.ImageView
import java.net.InetSocketAddress
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.syritro.data.OsrmRoutingProvider
import ru.syritro.domain.Coordinate
import ru.syritro.domain.ManeuverSymbol
import ru.syritro.launcher.Host
import ru.syritro.ui.ManeuverDrawable

/** J2–J4: route with guidance, automatic reroute and the speed limit. */
@RunWith(RobolectricTestRunner::class)
class RouteTest {
    @After
    fun finish() = Host.finish()

    @Test
    fun longPressRoutesWithGuidanceAndStopClearsIt() {
        val activity = Host.launch().get()
        activity.longPress(55.7, 38.5)
        // Choosing the first item before any fix must refuse with a toast instead of building a
        // route.
        dialog().item(0)
        assertEquals("Дождитесь определения позиции", ShadowToast.getTextOfLatestToast())
        Host.fix(55.7, 37.9)
        activity.routeTo(55.7, 38.5)
        val text = activity.screen().texts()
        // Before the first maneuver the banner gives a straight-line distance to the destination.
        assertTrue(text, text.contains("м по прямой · Место назначения"))
        assertTrue(text, Regex("Осталось 37[.,]6 км · прибытие \\d\\d:\\d\\d").containsMatchIn(text))
        assertTrue(activity.screen().all().any { it is ImageView && it.drawable is ManeuverDrawable })
        // Two polylines are drawn while a route is shown; stopping must remove all of them.
        assertEquals(2, activity.map().polylines.size)
        assertTrue(activity.map().markers.any { it.title == "Цель" })

        activity.screen().described("Завершить маршрут").performClick()
        Host.idle(100)
        assertTrue(activity.map().polylines.isEmpty())
        assertTrue(activity.screen().texts().contains("постройте маршрут"))
    }

    @Test
    fun drivingOffTheRouteRequestsANewRouteFromThere() {
        val activity = Host.launch().get()
        Host.fix(55.7, 37.9)
        activity.routeTo(55.7, 38.5)
        // Three reliable fixes 330 m off the route, spread over more than four seconds (and later
        // than the last fix, as a device would give them).
        Host.idle(6_000)
        // Ages of 4.9 s, 2.4 s and 0 s make the three fixes span more than four seconds of fix
        // time, while each Host.fix still advances the looper by one second.
        listOf(4_900L, 2_400L, 0L).forEach { Host.fix(55.703, 37.95, ageMillis = it) }
        // The new route must start exactly at the off-route position, which shows it was requested
        // from there.
        assertTrue(Host.until { activity.progress?.route?.geometry?.first() == Coordinate(55.703, 37.95) })
        // After the reroute the off-route banner must not remain.
        assertFalse(activity.screen().texts().contains("Вы не на маршруте"))
        assertEquals(2, activity.map().polylines.size)
    }

    @Test
    fun theRoadUnderTheCarGivesTheLimitAndSpeedingIsMarked() {
        val activity = Host.launch().get()
        // Location speed is in m/s: 20 m/s is 72 km/h, under the limit of 90.
        Host.fix(55.7, 37.95, speed = 20f)
        assertTrue(Host.until { activity.screen().texts().lines().contains("90") })
        assertEquals("Ограничение скорости", activity.screen().withText("90").contentDescription)
        // 30 m/s is 108 km/h, above 90, so the same badge changes its content description.
        Host.fix(55.7, 37.96, speed = 30f)
        assertEquals("Превышение скорости", activity.screen().withText("90").contentDescription)
        // Farther east the car is on another road, and the badge must show that road's limit.
        Host.fix(55.7, 38.2, speed = 10f)
        assertTrue(Host.until { activity.screen().texts().lines().contains("60") })
    }

    @Test
    fun osrmAnswersAreParsedAndTheirErrorsReported() {
        var status = 200
        var body = ""
        // Port 0 lets the system pick a free port; the handler reads status and body on every
        // request, so the test can change the answer between calls.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val osrm = OsrmRoutingProvider("http://127.0.0.1:${server.address.port}/")
        // Returns the message of the exception a route call throws, or null if the call succeeds.
        fun failure(): String? = runCatching { runBlocking { osrm.route(Coordinate(55.0, 37.0), Coordinate(55.0, 37.1)) } }
            .exceptionOrNull()?.message
        try {
            status = 500
            assertEquals("Сервис маршрутов недоступен (500)", failure())
            status = 200
            body = """{"code":"NoRoute"}"""
            assertEquals("Автомобильный маршрут не найден", failure())
            // A one-point geometry with zero distance must be rejected as an empty route.
            body = """{"code":"Ok","routes":[{"distance":0,"duration":0,"geometry":{"coordinates":[[37,55]]},"legs":[]}]}"""
            assertEquals("Сервис вернул пустой маршрут", failure())
            body = """{"code":"Ok","routes":[{"distance":300,"duration":30,"geometry":{"coordinates":[[37,55],[37.001,55],[37.001,55.001]]},
                "legs":[{"distance":300,"duration":30,"annotation":{"distance":[100,200],"duration":[10,20]},"steps":[
                {"distance":100,"name":"","maneuver":{"type":"depart","location":[37,55]}},
                {"distance":200,"name":"Лесная","maneuver":{"type":"turn","modifier":"left","location":[37.001,55]}},
                {"distance":0,"name":"","maneuver":{"type":"arrive","location":[37.001,55.001]}}]}]}]}"""
            val route = runBlocking { osrm.route(Coordinate(55.0, 37.0), Coordinate(55.001, 37.001)) }
            // Per-segment distances and durations come from the leg's annotation arrays.
            assertEquals(listOf(100.0, 200.0), route.segmentDistances)
            assertEquals(listOf(10.0, 20.0), route.segmentDurations)
            assertEquals(1, route.legs.size)
            assertEquals("Поверните налево · Лесная", route.maneuvers[1].instruction)
            // OSRM gives coordinates as longitude then latitude, so [37.001, 55] becomes
            // Coordinate(55.0, 37.001).
            assertEquals(Coordinate(55.0, 37.001), route.maneuvers[1].position)
            // A depart step maps to STRAIGHT, a left turn to LEFT and arrive to ARRIVE.
            assertEquals(listOf(ManeuverSymbol.STRAIGHT, ManeuverSymbol.LEFT, ManeuverSymbol.ARRIVE), route.maneuvers.map { it.symbol })
        } finally {
            // Stopping inside finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
