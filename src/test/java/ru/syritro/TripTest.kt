/*
 * Exercises shared trips in the app against the local trip server, and plays the other members
 * through direct HTTP calls made by api(). The app side is driven through dialogs. Its stored
 * token, member id and sharing flag are read back through a fresh Trips on each access, and
 * membership is checked on the server through /state. The last test calls TripBadges directly on a
 * straight route built in the test to check how members are classed and ordered.
 */
package ru.syritro

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.widget.EditText
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.syritro.domain.Coordinate
import ru.syritro.domain.Route
import ru.syritro.domain.RouteProgress
import ru.syritro.launcher.Host
import ru.syritro.launcher.StubServer
import ru.syritro.trips.TripBadgeStatus
import ru.syritro.trips.TripBadges
import ru.syritro.trips.TripMember
import ru.syritro.trips.TripService
import ru.syritro.trips.TripTimeStatus
import ru.syritro.trips.Trips

/** J12: shared trips. Other cars are played by calls made straight to the trip server. */
@RunWith(RobolectricTestRunner::class)
class TripTest {
    @After
    fun finish() = Host.finish()

    private val client = OkHttpClient()

    /**
     * Sends a POST with the JSON body when one is given and a GET otherwise, adding the bearer
     * token if there is one. Returns the HTTP code with the parsed body, so even error responses
     * must be JSON.
     */
    private fun api(path: String, body: JSONObject?, token: String? = null): Pair<Int, JSONObject> {
        val request = Request.Builder().url(StubServer.url + "/api/trips" + path).apply {
            token?.let { header("Authorization", "Bearer $it") }
            if (body != null) post(body.toString().toRequestBody("application/json".toMediaType()))
        }.build()
        return client.newCall(request).execute().use { it.code to JSONObject(it.body!!.string()) }
    }

    /**
     * A new Trips on each read, so every read sees what the app stored last.
     */
    private val trips get() = Trips(Host.application)

    private fun enter(name: String, value: String? = null) {
        // The destructuring needs at least two EditText fields, name first and value second; the
        // value is replaced only when one is given.
        val (nameField, valueField) = dialog().root().all().filterIsInstance<EditText>()
        nameField.setText(name)
        value?.let(valueField::setText)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle(300)
    }

    /**
     * Picks the action, then presses the positive button of the confirmation dialog, which is now
     * the latest dialog.
     */
    private fun confirm(action: String) {
        dialog().clickText(action)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle(300)
    }

    @Test
    fun aTripIsCreatedJoinedSharedDrawnAndEnded() {
        val activity = Host.launch().get()
        Host.fix(55.7, 37.9)
        activity.routeTo(55.7, 38.5)
        activity.clickText("Совместная поездка")
        dialog().clickText("Создать поездку")
        enter("Аня", "На дачу")
        // Sharing is still off right after the trip is created.
        assertTrue(Host.until { activity.screen().texts().contains("На дачу · передача выключена") })

        // The app's own token reads the invite, and a guest then joins with it.
        val invite = api("/state", null, trips.token).second.getString("invite")
        val guest = api("/join", JSONObject().put("name", "Борис").put("invite", invite)).second.getString("token")
        api("/sharing", JSONObject().put("enabled", true).put("revision", 2), guest)
        api("/position", JSONObject().put("version", 1).put("lat", 55.7).put("lon", 38.0).put("accuracy", 5)
            .put("at", System.currentTimeMillis() / 1000.0).put("telemetry", JSONObject()).put("revision", 2), guest)
        assertTrue(Host.until { activity.screen().texts().contains("● Борис · ") })
        // The guest at longitude 38.0 is 0.1° east of the car at 37.9: about 111.3 km × cos 55.7°
        // × 0.1 ≈ 6.3 km.
        assertTrue(activity.screen().texts(), Regex("● Борис · 6[.,]\\d км · —").containsMatchIn(activity.screen().texts()))
        assertTrue(activity.map().markers.any { it.title == "Борис" })

        // Sharing starts the foreground service, which posts this car's fixes to the trip.
        activity.clickText("Совместная поездка")
        dialog().clickText("Включить передачу позиции")
        // Robolectric records started services without running them, so the service is built by
        // hand from the recorded intent.
        val started = shadowOf(Host.application).nextStartedService
        assertEquals(TripService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(TripService::class.java, started).create().startCommand(0, 1)
        Host.fix(55.7, 37.91)
        // Polls the server as the guest until some member's position shows the car's new
        // longitude, 37.91.
        assertTrue(Host.until {
            api("/state", null, guest).second.getJSONArray("members").let { members ->
                (0 until members.length()).any { members.getJSONObject(it).optJSONObject("position")?.optDouble("lon") == 37.91 }
            }
        })
        // The pause action must clear the desired-sharing flag in Trips.
        service.get().onStartCommand(Intent(Host.application, TripService::class.java).setAction("pause"), 0, 2)
        assertFalse(trips.desiredSharing)
        service.destroy()

        dialog().dismiss()
        activity.clickText("Совместная поездка")
        confirm("Завершить поездку для всех")
        assertTrue(Host.until { trips.token == null })
        assertFalse(activity.screen().texts().contains("На дачу"))
        // Once the trip is ended for all, the guest's token is refused with 403.
        assertEquals(403, api("/state", null, guest).first)
    }

    @Test
    fun anInviteLinkOpensTheJoinDialogAndLeavingDropsTheTrip() {
        val owner = api("/trips", JSONObject().put("name", "Вера").put("title", "Поход")).second.getString("token")
        val invite = api("/state", null, owner).second.getString("invite")
        // The link names the same server the app uses, so it is accepted.
        val link = "poputi://trip?invite=$invite&server=${StubServer.url}/api/trips"
        val activity = Host.launch(data = link).get()
        assertTrue(dialog().root().texts().contains("Войти в поездку"))
        // The second field is prefilled with the whole link.
        assertEquals(link, dialog().root().all().filterIsInstance<EditText>()[1].text.toString())
        enter("Глеб")
        assertTrue(Host.until { activity.screen().texts().contains("Поход · передача выключена") })
        // Two members: the owner and the new one.
        assertEquals(2, api("/state", null, owner).second.getJSONArray("members").length())

        activity.clickText("Совместная поездка")
        confirm("Выйти из поездки")
        assertTrue(Host.until { trips.token == null })
        assertEquals(1, api("/state", null, owner).second.getJSONArray("members").length())
    }

    @Test
    fun aRemovedMemberIsDroppedAndALinkFromAnotherServerIsRefused() {
        val owner = api("/trips", JSONObject().put("name", "Вера").put("title", "Поход")).second.getString("token")
        val invite = api("/state", null, owner).second.getString("invite")
        // The server in the link differs from the configured address, so joining must fail.
        val activity = Host.launch(data = "poputi://trip?invite=$invite&server=https://other.example/api/trips").get()
        enter("Глеб")
        assertEquals("Приглашение с другого сервера. Проверьте адрес в настройках офлайн-данных",
            dialog().root().all().filterIsInstance<EditText>()[1].error)
        // The owner is still the trip's only member.
        assertEquals(1, api("/state", null, owner).second.getJSONArray("members").length())

        // Entering the bare invite code instead of the link joins the trip.
        enter("Глеб", invite)
        assertTrue(Host.until { trips.token != null })
        api("/remove", JSONObject().put("id", trips.memberId), owner)
        // Once the owner removes the member, the app drops the trip by itself and clears the
        // token.
        assertTrue(Host.until { trips.token == null })
        assertFalse(activity.screen().texts().contains("Поход"))
    }

    @Test
    fun badgesRankCarsAheadNearAndBehindBeforeTheRest() {
        // 101 points along latitude 55.7, from longitude 37.9 to 38.0, 0.001° apart.
        val line = (0..100).map { Coordinate(55.7, 37.9 + it * 0.001) }
        val progress = RouteProgress(Route(line, 6_280.0, 628.0, emptyList()))
        // The car's own position, projected halfway along the line.
        val from = progress.project(Coordinate(55.7, 37.95))
        val now = 1_000_000_000L
        fun member(name: String, longitude: Double?, at: Long = now, sharing: Boolean = true, speed: Double? = null) =
            TripMember(name, name, Color.RED, false, sharing, longitude?.let { Coordinate(55.7, it) }, at, speed, speed?.let { 90.0 })
        // в стороне sits 0.01° north, about 1.1 km off the line; ждём has no position, пауза does
        // not share, старая is a minute old, and рядом is 0.0002° ahead, about 12.5 m.
        val badges = TripBadges().calculate(
            listOf(
                member("пауза", 37.96, sharing = false), member("ждём", null), member("старая", 37.97, at = now - 60_000),
                member("сзади", 37.92), member("далеко", 37.99, speed = 10.0), member("впереди", 37.97, speed = 10.0),
                member("рядом", 37.9502), member("в стороне", 37.96).copy(position = Coordinate(55.71, 37.96)),
            ),
            progress, from, now, 20.0, 90.0,
        )
        // Expected order: members ahead, nearest first, then near, behind, off the line, without a
        // position, paused, and last the one with an old position.
        assertEquals(listOf("впереди", "далеко", "рядом", "сзади", "в стороне", "ждём", "пауза", "старая"), badges.map { it.member.name })
        assertEquals(
            listOf(TripBadgeStatus.AHEAD, TripBadgeStatus.AHEAD, TripBadgeStatus.NEAR, TripBadgeStatus.BEHIND,
                TripBadgeStatus.UNMATCHED, TripBadgeStatus.WAITING, TripBadgeStatus.PAUSED, TripBadgeStatus.STALE),
            badges.map { it.status },
        )
        // The nearest member ahead gets CLOSING.
        assertEquals(TripTimeStatus.CLOSING, badges[0].timeStatus)
        // Without a projected position for the car, a member ahead gets NO_ROUTE.
        assertEquals(TripBadgeStatus.NO_ROUTE, TripBadges().calculate(listOf(member("впереди", 37.97)), progress, null, now).single().status)
    }
}
