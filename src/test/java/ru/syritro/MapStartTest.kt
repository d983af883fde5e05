/*
 * Robolectric tests for the launcher map. Once the style has loaded, the camera centres on each
 * position fix and the zoom button steps by one level. A touch on the map pauses following, using
 * a timeout read from the "road_cards" preferences. A style that cannot load shows an error whose
 * retry returns to the loading text, and the about dialog shows the version and changelog text.
 */
package ru.syritro

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import ru.syritro.launcher.Host

/** J1 and J13: the launcher activity with its map, position, zoom, and the about dialog. */
@RunWith(RobolectricTestRunner::class)
class MapStartTest {
    @After
    fun finish() = Host.finish()

    @Test
    fun startShowsTheMapFollowsTheCarAndZooms() {
        val activity = Host.launch().get()
        // The fix is set only after the loading text has gone, so camera following is checked on a
        // loaded map.
        assertTrue(Host.until { !activity.screen().texts().contains("Загружаем карту") })
        Host.fix(55.7, 37.95)
        val map = activity.map()
        assertEquals(LatLng(55.7, 37.95), map.cameraPosition.target)
        val zoom = map.cameraPosition.zoom
        activity.screen().described("Приблизить").performClick()
        // Zoom is a Double, hence the 1e-9 tolerance on the one-level step.
        assertEquals(zoom + 1, map.cameraPosition.zoom, 1e-9)

        // A touch on the map stops following until the controls timeout after it ends.
        Host.application.getSharedPreferences("road_cards", 0).edit().putInt("map_controls_timeout_ms", 3000).commit()
        val view = activity.providers.map.view
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        Host.fix(55.7, 37.96)
        // Just after the touch, the camera stays on the old target although the fix has moved to
        // 37.96.
        assertEquals(LatLng(55.7, 37.95), map.cameraPosition.target)
        Host.idle(2_100)
        // After idling, the camera catches up with the latest fix.
        assertEquals(LatLng(55.7, 37.96), map.cameraPosition.target)
    }

    @Test
    fun aStyleThatCannotLoadOffersRetry() {
        // The style URL names an asset the test expects to fail loading.
        val activity = Host.launch(styleUrl = "asset://missing-style.json").get()
        assertTrue(Host.until { activity.screen().texts().contains("Не удалось загрузить карту") })
        activity.screen().withText("Повторить").performClick()
        // Retry shows the loading text at once, then the same failure returns because the asset is
        // still missing.
        assertTrue(activity.screen().texts().contains("Загружаем карту"))
        assertTrue(Host.until { activity.screen().texts().contains("Не удалось загрузить карту") })
    }

    @Test
    fun aboutShowsVersionAndChangelog() {
        val activity = Host.launch().get()
        activity.screen().described("Настройки").performClick()
        Host.idle(100)
        dialog().clickText("О системе")
        val text = dialog().root().texts()
        // The whole dialog text is the assertion message, so a failure shows what was actually
        // rendered.
        assertTrue(text, text.contains("Попути") && text.contains("Версия 0.3.55 (61)"))
        assertTrue(text, text.contains("0.3.54") && text.contains("• Знак ограничения скорости и предупреждение о превышении"))
        // The changelog must not show its heading line with a raw "# " prefix.
        assertFalse(text.contains("# Попути"))
    }
}
