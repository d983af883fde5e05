/*
 * Decides which places pass the chosen filters and how far to search for settlements. Places in
 * any category other than fuel or settlement always pass.
 */
package ru.syritro.domain

data class PlaceFilters(
    val brandedFuelOnly: Boolean = false,
    val settlement: SettlementFilter = SettlementFilter.ANY
) {
    fun accepts(place: RoadPlace): Boolean {
        return when (place.category) {
            PlaceCategory.FUEL -> !brandedFuelOnly || place.hasBrand
            PlaceCategory.SETTLEMENT -> when (settlement) {
                // Level 6 alone means district center and levels up to 4 mean regional center. A
                // null level fails both.
                SettlementFilter.DISTRICT_CENTER -> place.capitalLevel == 6
                SettlementFilter.REGIONAL_CENTER -> place.capitalLevel != null && place.capitalLevel <= 4
                SettlementFilter.CITY -> place.settlementType in setOf("city", "town")
                SettlementFilter.ANY -> true
            }
            else -> true
        }
    }

    /**
     * Regional centers are searched over 500,000 meters instead of 200,000.
     */
    val settlementSearchMeters: Double
        get() = if (settlement == SettlementFilter.REGIONAL_CENTER) 500_000.0 else 200_000.0
}
