/*
 * Badge outcomes; TripBadges sorts AHEAD, NEAR and BEHIND ahead of the rest.
 */
package ru.syritro.trips

enum class TripBadgeStatus {
    AHEAD,
    BEHIND,
    NEAR,
    STALE,
    PAUSED,
    WAITING,
    NO_ROUTE,
    UNMATCHED,
}
