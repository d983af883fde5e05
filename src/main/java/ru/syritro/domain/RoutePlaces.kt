package ru.syritro.domain

/**
 * A null capitalLevel fails the range check, so the place is not a center.
 */
val RoadPlace.isAdministrativeCenter: Boolean
    get() = category == PlaceCategory.SETTLEMENT &&
        capitalLevel in 2..6

/** Administrative centers and branded fuel stations are emphasized in the list. */
val RoadPlace.hasEmphasizedListName: Boolean
    get() = isAdministrativeCenter ||
        (category == PlaceCategory.FUEL &&
            (hasBrand || !brand.isNullOrBlank()))

/** Locality wins over the road kilometer. */
fun RoadPlace.followingListName(): String {
    val title = brand ?: name ?: "Без названия"
    // A blank locality falls back to the kilometer, which may itself be null.
    val suffix = locality?.takeIf(String::isNotBlank) ?: roadKilometer
    // Only fuel, charging and shop places get a suffix, e.g. "Brand (12 км)".
    return if (category in setOf(PlaceCategory.FUEL, PlaceCategory.CHARGING, PlaceCategory.SHOP) &&
        !suffix.isNullOrBlank()
    ) {
        "$title ($suffix)"
    } else {
        title
    }
}
