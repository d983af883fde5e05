// Stand-in for the MapLibre Android SDK (which cannot run on the JVM), written for this project;
// it is not MapLibre's code.

package org.maplibre.android.style.layers

class PropertyValue<T> internal constructor(val name: String, val value: T)

object PropertyFactory {
    fun iconImage(value: String) = PropertyValue("icon-image", value)
    fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    fun iconAnchor(value: String) = PropertyValue("icon-anchor", value)
    fun iconRotationAlignment(value: String) = PropertyValue("icon-rotation-alignment", value)
    fun iconRotate(value: Float) = PropertyValue("icon-rotate", value)
}

/** Draws its style's "icon-image" at its source's point, turned by "icon-rotate". */
class SymbolLayer(internal val id: String, internal val sourceId: String) {
    internal val properties = mutableMapOf<String, Any?>()
    internal var onChange: () -> Unit = {}

    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }

    fun setProperties(vararg values: PropertyValue<*>) {
        values.forEach { properties[it.name] = it.value }
        onChange()
    }
}
