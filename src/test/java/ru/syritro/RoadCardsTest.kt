/*
 * Drives MainActivity through Host against the local server started by StubServer. Each test
 * builds the same route, from a fix at (55.7, 37.9) towards (55.7, 38.5), through routeWithCards
 * and waits for the first fuel card. It then checks the cards, the list dialog behind a card, the
 * stored card settings, the local place store and the search log. State outside the activity lives
 * in the "road_cards" SharedPreferences and the SqlitePlaceObjectStore database, and Host.finish
 * closes the activity after every test.
 */
package ru.syritro

import android.view.View
import android.widget.CheckBox
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.syritro.data.PlaceCell
import ru.syritro.data.SqlitePlaceObjectStore
import ru.syritro.domain.PlaceCategory
import ru.syritro.launcher.Host

/** J5–J9: road cards, following list, card settings, local cache and diagnostics. */
@RunWith(RobolectricTestRunner::class)
class RoadCardsTest {
    @After
    fun finish() = Host.finish()

    /**
     * Returns only once the first fuel card shows; the 60 s limit is looper time, so Host.until
     * polls up to 600 times, 100 ms apart.
     */
    private fun routeWithCards(): MainActivity {
        val activity = Host.launch().get()
        Host.fix(55.7, 37.9)
        activity.routeTo(55.7, 38.5)
        assertTrue(Host.until(60_000) { activity.screen().texts().contains("АЗС: Лукойл") })
        return activity
    }

    /**
     * Reads the fuel coverage of one fixed cell straight from the database and closes the store
     * afterwards; the tests treat null as nothing stored for that cell.
     */
    private fun storedFuelCoverage() =
        SqlitePlaceObjectStore(Host.application).use { it.coverage(PlaceCell(582, 871), PlaceCategory.FUEL) }

    @Test
    fun cardsShowTheNearestReachablePlaceOfEachCategory() {
        val activity = routeWithCards()
        assertTrue(Host.until { activity.screen().texts().contains("Еда: Кафе Дорожное") })
        val text = activity.screen().texts()
        // The card body is matched line by line: distance, driving time and arrival clock, then
        // the detour. The decimal separator is left open because it follows the locale.
        assertTrue(text, Regex("АЗС: Лукойл\n3[.,]8 км · 4 мин · прибытие \\d\\d:\\d\\d\nкрюк 73 м").containsMatchIn(text))
        assertTrue(text, Regex("Населённый пункт: Ивановка\n5[.,]3 км до въезда").containsMatchIn(text))
        assertTrue(text, text.contains("Магазин: Продукты (Ивановка)"))
        assertTrue(activity.map().markers.any { it.title == "Лукойл" })

        // Refresh must reset the search log at once, before the new search writes anything, so the
        // snapshot is read right after the click without idling.
        activity.findViewById<View>(R.id.refresh_places)!!.performClick()
        assertTrue(activity.providers.placesDiagnostics.snapshot().startsWith("Поиск ещё не запускался"))
        assertTrue(Host.until { activity.providers.placesDiagnostics.snapshot().contains("Лукойл (node/5000201): выбран") })
    }

    @Test
    fun passingTheCardPlacesBringsTheNextOnesWithoutRefresh() {
        val activity = routeWithCards()
        // A fix at longitude 38.03 is past the first cards' places, so the cards must move on to
        // the next places without a refresh.
        Host.fix(55.7, 38.03)
        assertTrue(Host.until(60_000) { activity.screen().texts().contains("АЗС: Роснефть (Светлогорск)") })
        assertTrue(Host.until { activity.screen().texts().contains("Населённый пункт: Светлогорск") })
    }

    @Test
    fun aCardListsTheFollowingPlacesAndPinsTheChosenOne() {
        val activity = routeWithCards()
        (activity.screen().withText("АЗС: Лукойл").parent as View).performClick()
        assertTrue(Host.until(30_000) { dialog().root().texts().contains("Газпромнефть") })
        val list = dialog().root().texts()
        assertTrue(list, list.contains("Роснефть (Светлогорск)") && list.contains("Без названия (25 км)"))
        // The list keeps unnamed places, labelled with their distance, but entries containing this
        // word must be filtered out.
        assertFalse(list.contains("автобазы"))
        (dialog().root().withText("Роснефть (Светлогорск)").parent as View).performClick()
        // A fresh fix at the start checks that the pinned choice still shows after a position
        // update.
        Host.fix(55.7, 37.9)
        assertTrue(activity.screen().texts().contains("АЗС: Роснефть (Светлогорск)"))
        // Exact equality: choosing an entry moves the camera onto that place.
        assertEquals(LatLng(55.696, 38.21), activity.map().cameraPosition.target)
        assertTrue(activity.providers.map.view.texts().contains("АЗС · "))
    }

    @Test
    fun savedSettingsAreReadBackAndChangeTheSearch() {
        val activity = routeWithCards()
        activity.settings("Настройки карточек")
        val boxes = dialog().root().all().filterIsInstance<CheckBox>()
        // Unchecks every category except fuel; the next line then turns branded-only on.
        boxes.filter { it.text != "АЗС" && it.text != "Только АЗС с брендом" }.forEach { it.isChecked = false }
        boxes.first { it.text == "Только АЗС с брендом" }.isChecked = true
        dialog().clickText("Сохранить")
        val prefs = Host.application.getSharedPreferences("road_cards", 0)
        // Each default is the opposite of the expected value, so these assertions pass only if
        // saving wrote the key.
        assertFalse(prefs.getBoolean("category_FOOD", true))
        assertTrue(prefs.getBoolean("branded_fuel_only", false))

        assertTrue(Host.until(60_000) { activity.screen().texts().contains("АЗС: Лукойл") })
        assertFalse(activity.screen().texts().contains("Еда"))
        (activity.screen().withText("АЗС: Лукойл").parent as View).performClick()
        assertTrue(Host.until(30_000) { dialog().root().texts().contains("Газпромнефть") })
        // With branded-only set, the unnamed entries must be gone from the list.
        assertFalse(dialog().root().texts().contains("Без названия"))
        dialog().dismiss()

        activity.settings("Настройки карточек")
        val saved = dialog().root().all().filterIsInstance<CheckBox>().associate { it.text.toString() to it.isChecked }
        // Map equality ignores order, so this checks only that each box shows its saved state.
        assertEquals(mapOf("Населённый пункт" to false, "АЗС" to true, "Зарядка" to false, "Магазин" to false, "Еда" to false,
            "Только АЗС с брендом" to true), saved)
    }

    @Test
    fun theLocalCacheCanBeClearedAndSwitchedOff() {
        val activity = routeWithCards()
        // The route search has already written coverage for this cell, which clearing must remove.
        assertNotNull(storedFuelCoverage())
        activity.settings("Очистить локальный кэш")
        assertTrue(Host.until { ShadowToast.getTextOfLatestToast() == "Локальный кэш очищен" })
        assertNull(storedFuelCoverage())

        activity.settings("Настройки карточек")
        dialog().dismiss()
        activity.screen().described("Настройки").performClick()
        Host.idle(100)
        // single() fails unless the settings menu holds exactly one Switch, the local-cache
        // toggle.
        dialog().root().all().filterIsInstance<Switch>().single().performClick()
        Host.idle(100)
        assertFalse(Host.application.getSharedPreferences("road_cards", 0).getBoolean("use_local_cache", true))
        // After waiting for the log to show the choice, the store must still be empty while the
        // cache is switched off.
        assertTrue(Host.until { activity.providers.placesDiagnostics.snapshot().contains("Лукойл (node/5000201): выбран") })
        assertNull(storedFuelCoverage())
    }

    @Test
    fun theDiagnosticsDialogShowsTheSearchLog() {
        val activity = routeWithCards()
        activity.settings("Диагностика поиска мест")
        val log = dialog().root().texts()
        // The log names the server host and also records places that were rejected.
        assertTrue(log, log.contains("Overpass: запрос к 127.0.0.1") && log.contains("OSM node/5000204: отсеян"))
    }
}
