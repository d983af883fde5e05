/*
 * Holds one trip participant's latest shared location and turns its sharing state, position age
 * and speed into a Russian status line.
 */
package ru.syritro.trips

import kotlin.math.round

import ru.syritro.domain.Coordinate

data class TripMember(
    val id: String,
    val name: String,
    val color: Int,
    val owner: Boolean,
    val sharing: Boolean,
    val position: Coordinate?,
    val at: Long,
    val speedMps: Double? = null,
    val bearingDeg: Double? = null
) {
    /**
     * Checks run in order, so a paused share wins over a missing position, which wins over
     * staleness.
     */
    fun label(now: Long = System.currentTimeMillis()): String = when {
        !sharing -> "Передача приостановлена"
        position == null -> "Ожидание GPS"
        // Ages above 30 s are shown by integer division: 45000 ms gives "45 сек назад" and 150000
        // ms gives "2 мин назад".
        now - at > 30_000L -> "Обновлено ${(now - at).let { if (it < 60_000L) "${it / 1000} сек назад" else "${it / 60_000} мин назад" }}"
        else -> {
            // Speed is converted from m/s to km/h and rounded, so 5.0 m/s shows 18; a null speed
            // shows a dash.
            val kmh = speedMps?.times(3.6)?.let { round(it).toInt() }?.toString() ?: "—"
            "$kmh км/ч · позиция обновлена"
        }
    }
}
