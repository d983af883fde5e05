/*
 * Bundles a RoadPlace with arrival, detour and route distance and time values; settlementArrival
 * defaults to null and accessChecked to true.
 */
package ru.syritro.domain

data class UpcomingPlace(
    val place: RoadPlace, val arrivalMeters: Double, val arrivalSeconds: Double,
    val detourMeters: Double, val detourSeconds: Double, val routeMeters: Double,
    val settlementArrival: SettlementArrival? = null, val accessChecked: Boolean = true,
)
