// Stand-in for the MapLibre Android SDK (which cannot run on the JVM), written for this project;
// it is not MapLibre's code.

package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

class CameraPosition internal constructor(val target: LatLng, val zoom: Double) {
    override fun toString() = "CameraPosition(target=$target, zoom=$zoom)"
}

/** A camera change; MapLibreMap applies it at once. */
sealed class CameraUpdate {
    internal class To(val target: LatLng, val zoom: Double) : CameraUpdate()
    internal class ZoomBy(val amount: Double) : CameraUpdate()
    internal class Fit(val bounds: LatLngBounds, val padding: Int) : CameraUpdate()
}

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate.To(latLng, zoom)

    fun zoomBy(amount: Double): CameraUpdate = CameraUpdate.ZoomBy(amount)

    /** The padding is in pixels on every side. */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate.Fit(bounds, padding)
}
