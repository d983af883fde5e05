package ru.syritro.domain

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Точка WGS 84 в градусах. */
data class Coordinate(val latitude: Double, val longitude: Double) {
    fun distanceMeters(other: Coordinate): Double = distanceMeters(this, other)
}

/**
 * Great-circle (haversine) distance on a sphere of 6 371 000 m, the radius behind the 111 195 m
 * per degree used by the flat approximations elsewhere.
 */
fun distanceMeters(a: Coordinate, b: Coordinate): Double {
    val dLat = Math.toRadians(b.latitude - a.latitude)
    val dLon = Math.toRadians(b.longitude - a.longitude)
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2) * sin(dLon / 2)
    return 2 * 6_371_000.0 * asin(min(1.0, sqrt(h)))
}
