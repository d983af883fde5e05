/*
 * Keeps one search depth for settlements and another for every other category; windows maps each
 * PlaceCategory to its distance in meters.
 */
package ru.syritro.domain

data class PlaceSearchDepths(
    val settlements: PlaceSearchDepth = PlaceSearchDepth.KM200,
    val poi: PlaceSearchDepth = PlaceSearchDepth.KM100
) {
    fun meters(category: PlaceCategory, remaining: Double) =
        (if (category == PlaceCategory.SETTLEMENT) settlements else poi).meters(remaining)

    fun windows(remaining: Double) = PlaceCategory.entries.associateWith { meters(it, remaining) }
}
