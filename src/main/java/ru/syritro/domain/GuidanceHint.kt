/*
 * Display text for a guidance step, paired with its maneuver symbol.
 */
package ru.syritro.domain

data class GuidanceHint(val text: String, val symbol: ManeuverSymbol)
