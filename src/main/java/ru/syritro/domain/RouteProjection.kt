/*
 * A point on a route: its distance and time from the start, and its offset.
 */
package ru.syritro.domain

data class RouteProjection(
    val position: Coordinate,
    val meters: Double,
    val seconds: Double,
    val offsetMeters: Double
)
