/*
 * Kinds of places; PlaceFilters has rules only for FUEL and SETTLEMENT.
 */
package ru.syritro.domain

enum class PlaceCategory {
    SETTLEMENT,
    FUEL,
    CHARGING,
    SHOP,
    FOOD
}
