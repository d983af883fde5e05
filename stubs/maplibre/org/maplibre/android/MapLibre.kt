// Stand-in for the MapLibre Android SDK (which cannot run on the JVM), written for this project;
// it is not MapLibre's code.

package org.maplibre.android

import android.content.Context

/** Only keeps the context it is given. */
class MapLibre private constructor(private val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        fun getInstance(context: Context) = MapLibre(context).also { instance = it }
    }
}
