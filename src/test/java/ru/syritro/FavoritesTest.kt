/*
 * Robolectric tests drive favourite places through the running activity. A long-press menu entry
 * or "Сохранить мою позицию" opens an edit dialog, and saving it writes to
 * LocalFavoritesRepository and adds a map marker titled with the name. The tests then check list
 * rows, markers and the stored entries after each step. Every helper acts on whatever dialog()
 * yields at that moment, so the steps must run in this order. The second test also checks the
 * order of validation in the edit dialog, and that the codec refuses a list with duplicate ids.
 */
package ru.syritro

import android.app.AlertDialog
import android.view.MotionEvent
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.syritro.data.FavoritesCodec
import ru.syritro.data.LocalFavoritesRepository
import ru.syritro.domain.Coordinate
import ru.syritro.domain.FavoritePlace
import ru.syritro.launcher.Host

/** J10: favourite places. */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    /**
     * JUnit runs this after every test, even a failing one, so Host is torn down each time.
     */
    @After
    fun finish() = Host.finish()

    /**
     * The tests read index 0 as the name and destructure name, latitude and longitude, so they
     * rely on the fields coming back in that layout order.
     */
    private fun fields() = dialog().root().all().filterIsInstance<EditText>()

    /**
     * Only the name is typed in, so the coordinates keep whatever the dialog prefilled; the idle
     * lets the save settle before anything is asserted.
     */
    private fun save(name: String) {
        fields()[0].setText(name)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle(100)
    }

    /**
     * The marker is found by title and tapped with a down/up pair at its projected screen point,
     * shifted 10 pixels upward.
     */
    private fun MainActivity.tapMarker(title: String) {
        val marker = map().markers.first { it.title == title }
        val point = map().projection.toScreenLocation(marker.position)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            providers.map.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, point.x, point.y - 10, 0))
        }
        Host.idle(100)
    }

    @Test
    fun favouritesAreSavedListedEditedRoutedToAndDeleted() {
        val activity = Host.launch().get()
        // This fix is what "Сохранить мою позицию" later prefills as 55.7 and 37.9.
        Host.fix(55.7, 37.9)
        activity.longPress(55.7, 38.2)
        // The second menu entry is the one whose dialog title the next line checks as "Сохранить
        // место".
        dialog().item(1)
        assertEquals("Сохранить место", dialog().root().all().filterIsInstance<android.widget.TextView>().first().text)
        save("Дача")
        assertTrue(dialog().root().texts().contains("Дача"))
        assertTrue(activity.map().markers.any { it.title == "Дача" })

        dialog().clickText("Сохранить мою позицию")
        // The name starts empty and the coordinates come from the last fix, kept as typed decimal
        // text.
        assertEquals(listOf("", "55.7", "37.9"), fields().map { it.text.toString() })
        save("Старт")
        // The stored order follows insertion: Дача, then Старт.
        assertEquals(listOf("Дача", "Старт"), LocalFavoritesRepository(Host.application).all().map { it.name })

        // Renaming through Edit replaces the marker rather than adding a second one, as the next
        // assertion checks.
        dialog().root().described("Редактировать: Дача").performClick()
        Host.idle(100)
        save("Дом")
        assertTrue(activity.map().markers.any { it.title == "Дом" } && activity.map().markers.none { it.title == "Дача" })

        dialog().dismiss()
        activity.tapMarker("Дом")
        assertTrue(dialog().root().texts().contains("Дом"))
        dialog().root().described("Маршрут: Дом").performClick()
        assertTrue(Host.until { activity.map().polylines.isNotEmpty() })
        // The route's last geometry point must end within 20 m of the favourite at 55.7, 38.2,
        // measured by haversine distance.
        val end = activity.progress!!.route.geometry.last()
        assertTrue(end.distanceMeters(Coordinate(55.7, 38.2)) < 20)

        activity.screen().described("Избранные места").performClick()
        Host.idle(100)
        dialog().root().described("Удалить: Дом").performClick()
        Host.idle(100)
        // Delete asks for confirmation first; only the positive button removes the row, the marker
        // and the stored entry, leaving Старт.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle(100)
        assertFalse(dialog().root().texts().contains("Дом"))
        assertTrue(activity.map().markers.none { it.title == "Дом" })
        assertEquals(listOf("Старт"), LocalFavoritesRepository(Host.application).all().map { it.name })
    }

    @Test
    fun theEditDialogStaysOpenAndMarksTheFirstBadField() {
        val activity = Host.launch().get()
        activity.screen().described("Избранные места").performClick()
        Host.idle(100)
        Host.fix(55.7, 37.9)
        dialog().clickText("Сохранить мою позицию")
        val edit = dialog()
        // Destructuring relies on exactly three fields: name, latitude, longitude.
        val (name, latitude, longitude) = fields()
        latitude.setText("95")
        longitude.setText("200")
        // Only the first bad field is marked: with the name empty, latitude 95 gets no error yet.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Введите название", name.error)
        assertNull(latitude.error)
        name.setText("Кафе")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Once the name passes, latitude 95 is flagged and longitude 200 still has no error.
        assertEquals("От −90 до 90", latitude.error)
        assertNull(longitude.error)
        // A comma decimal separator is accepted, so this value is stored as 55.75.
        latitude.setText("55,75")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("От −180 до 180", longitude.error)
        assertTrue(edit.isShowing)
        longitude.setText("37,5")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle(100)
        assertFalse(edit.isShowing)
        assertEquals(Coordinate(55.75, 37.5), LocalFavoritesRepository(Host.application).all().single().position)

        // Two entries sharing the id "same" encode without complaint, but decoding them fails.
        val twice = FavoritesCodec.encode(List(2) { FavoritePlace("same", "Место", Coordinate(55.0, 37.0)) })
        assertTrue(runCatching { FavoritesCodec.decode(twice) }.isFailure)
    }
}
