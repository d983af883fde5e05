/*
 * Search depth ahead: fixed depths are capped by the remaining distance (KM50 with 30 km left
 * gives 30 000 m), and ROUTE takes all of it.
 */
package ru.syritro.domain

import kotlin.math.min

enum class PlaceSearchDepth(val kilometers: Int, val label: String) {
    KM50(50, "50 км"),
    KM100(100, "100 км"),
    KM200(200, "200 км"),
    KM400(400, "400 км"),
    ROUTE(0, "Весь маршрут");

    fun meters(remaining: Double): Double = if (this == ROUTE) remaining.coerceAtLeast(0.0)
    else min(kilometers * 1_000.0, remaining.coerceAtLeast(0.0))

    companion object {
        // Value 0 maps to ROUTE.
        fun from(value: Int, fallback: PlaceSearchDepth) = entries.firstOrNull { it.kilometers == value } ?: fallback
    }
}
