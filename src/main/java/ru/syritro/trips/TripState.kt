/*
 * Holds one trip snapshot built by Trips.state; expires is in milliseconds.
 */
package ru.syritro.trips

import ru.syritro.domain.Coordinate

data class TripState(val title: String, val expires: Long, val destination: Coordinate?, val invite: String?, val members: List<TripMember>)
