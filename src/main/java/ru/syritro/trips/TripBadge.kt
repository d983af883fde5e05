/*
 * Turns one member's trip state into a display label. AHEAD and BEHIND combine a distance with a
 * time part chosen by timeStatus. Every other status maps to fixed text and ignores meters and
 * seconds. Null meters or seconds are treated as zero.
 */
package ru.syritro.trips

import kotlin.math.ceil
import kotlin.math.roundToInt

data class TripBadge(
    val member: TripMember,
    val status: TripBadgeStatus,
    val meters: Double? = null,
    val seconds: Double? = null,
    val timeStatus: TripTimeStatus = TripTimeStatus.UNKNOWN,
) {
    fun value(): String = when (status) {
        TripBadgeStatus.AHEAD -> "${distance()} · ${time()}"
        TripBadgeStatus.BEHIND -> "${distance()} позади · ${time()}"
        TripBadgeStatus.NEAR -> "Рядом"
        TripBadgeStatus.STALE -> "Позиция устарела"
        TripBadgeStatus.PAUSED -> "Передача выключена"
        TripBadgeStatus.WAITING -> "Ожидание позиции"
        TripBadgeStatus.NO_ROUTE -> "Нет маршрута / GPS"
        TripBadgeStatus.UNMATCHED -> "Маршрут не определён"
    }

    /**
     * Under one kilometre the distance is whole metres, otherwise one decimal of kilometres: 950
     * gives "950 м" and 1234 gives "1.2 км", using the default locale's decimal separator.
     */
    private fun distance(): String = if ((meters ?: 0.0) < 1_000) "${(meters ?: 0.0).roundToInt()} м" else "%.1f км".format((meters ?: 0.0) / 1_000)

    private fun time(): String = when (timeStatus) {
        TripTimeStatus.CLOSING -> "≈ ${duration()}"
        TripTimeStatus.NOT_CLOSING -> "Не сближаемся"
        TripTimeStatus.SIMILAR_SPEED -> "Скорости близки"
        TripTimeStatus.UNKNOWN -> "—"
    }

    private fun duration(): String {
        // Seconds are rounded up to whole minutes with a floor of one, so 0 seconds gives 1
        // minute. 3720 seconds gives 62 minutes, which prints as "1 ч 2 мин".
        val minutes = ceil((seconds ?: 0.0) / 60).toInt().coerceAtLeast(1)
        return if (minutes < 60) "$minutes мин" else "${minutes / 60} ч ${minutes % 60} мин"
    }
}
