/*
 * Holds an area id, its list of names and its settlement boundary.
 */
package ru.syritro.data

import ru.syritro.domain.SettlementBoundary

data class CachedPlaceArea(
    val id: String,
    val names: List<String>,
    val boundary: SettlementBoundary
)
