/*
 * Names four time statuses for a trip, with UNKNOWN among them.
 */
package ru.syritro.trips

enum class TripTimeStatus { CLOSING, NOT_CLOSING, SIMILAR_SPEED, UNKNOWN }
