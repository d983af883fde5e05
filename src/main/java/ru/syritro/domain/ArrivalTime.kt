/*
 * Formats the clock time when a remaining duration ends, labelled for tomorrow or dated when not
 * today.
 */
package ru.syritro.domain

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal fun arrivalTimeText(remainingSeconds: Double, now: ZonedDateTime): String {
    // Negative remainders count as zero and fractions round up, so 59.2 s adds 60 s.
    val arrival = now.plusSeconds(kotlin.math.ceil(remainingSeconds.coerceAtLeast(0.0)).toLong())
    val time = arrival.format(DateTimeFormatter.ofPattern("HH:mm"))
    return when (arrival.toLocalDate()) {
        now.toLocalDate() -> time
        now.toLocalDate().plusDays(1) -> "завтра $time"
        else -> "${arrival.format(DateTimeFormatter.ofPattern("dd.MM"))} $time"
    }
}
