/*
 * Pairs one leg's distance in meters with its duration in seconds.
 */
package ru.syritro.domain

data class RouteLeg(
    val distanceMeters: Double,
    val durationSeconds: Double,
)
