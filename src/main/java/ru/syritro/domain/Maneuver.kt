/*
 * Holds one route step: its place, text, distance and arrow symbol.
 */
package ru.syritro.domain

data class Maneuver(
    val position: Coordinate,
    val instruction: String,
    val distanceMeters: Double,
    val symbol: ManeuverSymbol = ManeuverSymbol.STRAIGHT
)
