/*
 * Gives a place id one ARGB color when it is in the online set and another otherwise.
 */
package ru.syritro.ui

/** Цветовая индикация происхождения точки. */
object PlaceOriginStyle {
    val ONLINE = 0xFF9BE0B4.toInt()
    val OBJECT_CACHE = 0xFF9CCBFF.toInt()

    fun color(id: String, onlineIds: Set<String>): Int =
        if (id in onlineIds) ONLINE else OBJECT_CACHE
}
