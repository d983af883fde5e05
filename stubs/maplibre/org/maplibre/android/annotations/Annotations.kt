// Stand-in for the MapLibre Android SDK (which cannot run on the JVM), written for this project;
// it is not MapLibre's code.

package org.maplibre.android.annotations

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color

import org.maplibre.android.geometry.LatLng

class Icon internal constructor(val bitmap: Bitmap)

class IconFactory private constructor() {
    fun fromBitmap(bitmap: Bitmap) = Icon(bitmap)

    companion object {
        private val instance = IconFactory()

        fun getInstance(context: Context) = instance
    }
}

/** Compared by identity, so it can key a map while its snippet changes. */
class Marker internal constructor(val position: LatLng, val title: String?, var snippet: String?, val icon: Icon?)

class MarkerOptions {
    private var position: LatLng? = null
    private var icon: Icon? = null
    private var title: String? = null
    private var snippet: String? = null

    fun position(position: LatLng) = apply { this.position = position }

    fun icon(icon: Icon?) = apply { this.icon = icon }

    fun title(title: String?) = apply { this.title = title }

    fun snippet(snippet: String?) = apply { this.snippet = snippet }

    internal fun build() = Marker(checkNotNull(position) { "MarkerOptions needs a position" }, title, snippet, icon)
}

/** The width is in dp. */
class Polyline internal constructor(val points: List<LatLng>, val color: Int, val width: Float)

class PolylineOptions {
    private val points = mutableListOf<LatLng>()
    private var color = Color.BLACK
    private var width = 10f

    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }

    fun color(color: Int) = apply { this.color = color }

    fun width(width: Float) = apply { this.width = width }

    internal fun build() = Polyline(points.toList(), color, width)
}
