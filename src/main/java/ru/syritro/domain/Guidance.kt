/*
 * Turns successive positions into guidance text for a fixed Route. It tracks the index of the
 * maneuver being approached and advances it when within 30 m. It reports arrival within 25 m of
 * the last geometry point. update stores each hint in currentHint.
 */
package ru.syritro.domain

class Guidance(private val route: Route) {
    var currentHint: GuidanceHint? = null
        private set

    /**
     * Skips index 0 when there are several maneuvers; with no maneuvers, the fallback hint is
     * used.
     */
    private var next = if (route.maneuvers.size > 1) 1 else 0

    fun update(position: Coordinate): String {
        val hint = hint(position)
        currentHint = hint
        return hint.text
    }

    private fun hint(position: Coordinate): GuidanceHint {
        if (position.distanceMeters(route.geometry.last()) < 25.0) {
            return GuidanceHint("Вы прибыли к месту назначения", ManeuverSymbol.ARRIVE)
        }
        val target = route.maneuvers.getOrNull(next)
            ?: return GuidanceHint("Следуйте по маршруту", ManeuverSymbol.STRAIGHT)
        // Advances at most one step per update and never past the last maneuver.
        if (position.distanceMeters(target.position) < 30.0 && next < route.maneuvers.lastIndex) {
            next++
        }
        val after = route.maneuvers.getOrNull(next) ?: target
        return GuidanceHint(
            "${position.distanceMeters(after.position).toInt()} м по прямой · ${after.instruction}",
            after.symbol,
        )
    }
}
