/*
 * Exception carrying a message and a flag marking a denial.
 */
package ru.syritro.trips

class TripFailure(val denied: Boolean, message: String) : Exception(message)
