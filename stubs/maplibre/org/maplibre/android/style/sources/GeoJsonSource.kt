// Stand-in for the MapLibre Android SDK (which cannot run on the JVM), written for this project;
// it is not MapLibre's code.

package org.maplibre.android.style.sources

import org.maplibre.geojson.Geometry
import org.maplibre.geojson.Point

/** Holds one point; other geometries leave it empty. */
class GeoJsonSource(internal val id: String) {
    internal var point: Point? = null
    internal var onChange: () -> Unit = {}

    fun setGeoJson(geometry: Geometry) {
        point = geometry as? Point
        onChange()
    }
}
