/*
 * Extension helpers that let tests find and press views, dialog items and map points as a user
 * would, idling the main looper after each action so it gets handled. View lookups walk the tree
 * depth-first through all() and skip any view hidden by itself or by an ancestor. Dialog helpers
 * always act on the most recently shown AlertDialog.
 */
package ru.syritro

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.syritro.launcher.Host

/** Test helpers that act on the screen as a user would. */
fun View.all(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

/**
 * Walks up the parents until one is not a View, so a view counts as visible only if it and every
 * View ancestor are VISIBLE.
 */
fun View.visible(): Boolean = generateSequence(this) { it.parent as? View }.all { it.visibility == View.VISIBLE }

fun View.texts(): String = Host.texts(this).joinToString("\n")

fun View.withText(text: String): View =
    all().firstOrNull { it is TextView && it.text.toString() == text && it.visible() } ?: error("Нет «$text» в\n${texts()}")

fun View.described(description: String): View =
    all().first { it.contentDescription?.toString() == description && it.visible() }

/**
 * After a click opens a new dialog, this returns the new one.
 */
fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

fun AlertDialog.root(): View = window!!.decorView

fun AlertDialog.item(index: Int) {
    shadowOf(this).clickOnItem(index)
    Host.idle(100)
}

fun MainActivity.screen(): View = window.decorView

fun MainActivity.map(): MapLibreMap {
    var map: MapLibreMap? = null
    (providers.map.view as MapView).getMapAsync { map = it }
    Host.idle(50)
    return map!!
}

fun MainActivity.longPress(latitude: Double, longitude: Double) {
    // Converts the coordinate into screen pixels with the current camera, so the press lands on
    // that map point.
    val point = map().projection.toScreenLocation(LatLng(latitude, longitude))
    providers.map.view.performLongClick(point.x, point.y)
    Host.idle(100)
}

/** Long press and «Маршрут», as a user builds a route. */
fun MainActivity.routeTo(latitude: Double, longitude: Double) {
    longPress(latitude, longitude)
    dialog().item(0)
    // Waits up to the default 20 s of looper time for a route line to be drawn.
    assertTrue("маршрут не построен", Host.until { map().polylines.isNotEmpty() })
}

fun MainActivity.clickText(text: String) {
    screen().withText(text).performClick()
    Host.idle(100)
}

fun AlertDialog.clickText(text: String) {
    root().withText(text).performClick()
    Host.idle(100)
}

/** Opens one entry of the settings. */
fun MainActivity.settings(entry: String) {
    screen().described("Настройки").performClick()
    Host.idle(100)
    dialog().clickText(entry)
}
