package ru.syritro.domain

/**
 * Segment and leg lists default to empty, so consumers must handle their absence.
 */
data class Route(
    val geometry: List<Coordinate>,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val maneuvers: List<Maneuver>,
    /** Длительности отрезков маршрута. */
    val segmentDurations: List<Double> = emptyList(),
    /** Длины отрезков маршрута. */
    val segmentDistances: List<Double> = emptyList(),
    /** Legs of the route between stops. */
    val legs: List<RouteLeg> = emptyList(),
)
