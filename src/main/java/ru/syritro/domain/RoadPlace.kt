package ru.syritro.domain

/**
 * The road kilometer is shown only when locality is null or blank.
 */
data class RoadPlace(
    val id: String,
    val category: PlaceCategory,
    val position: Coordinate,
    val name: String?,
    val brand: String?,
    val hasBrand: Boolean = false,
    val settlementType: String? = null,
    val capitalLevel: Int? = null,
    /** Settlement polygon. */
    val boundary: SettlementBoundary? = null,
    /** Locality shown after the name in the following-places list. */
    val locality: String? = null,
    /** Road kilometer shown when no locality is known. */
    val roadKilometer: String? = null,
)
