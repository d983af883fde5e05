// Stand-in for the MapLibre Android SDK (which cannot run on the JVM), written for this project;
// it is not MapLibre's code.

package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

/** The box around some positions; the antimeridian is not handled. */
class LatLngBounds internal constructor(
    internal val latitudeNorth: Double,
    internal val longitudeEast: Double,
    internal val latitudeSouth: Double,
    internal val longitudeWest: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun includes(latLngs: List<LatLng>) = apply { points += latLngs }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "LatLngBounds needs at least one point" }
            return LatLngBounds(
                points.maxOf { it.latitude },
                points.maxOf { it.longitude },
                points.minOf { it.latitude },
                points.minOf { it.longitude },
            )
        }
    }
}
