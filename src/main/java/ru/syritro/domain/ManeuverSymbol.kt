/*
 * Lists the arrow shapes for route maneuvers and maps OSRM step type and modifier strings onto
 * them.
 */
package ru.syritro.domain

enum class ManeuverSymbol {
    STRAIGHT,
    LEFT,
    RIGHT,
    SLIGHT_LEFT,
    SLIGHT_RIGHT,
    SHARP_LEFT,
    SHARP_RIGHT,
    UTURN,
    ROUNDABOUT,
    ARRIVE;

    companion object {
        fun fromOsrm(type: String, modifier: String): ManeuverSymbol =
            when {
                type == "arrive" -> ARRIVE
                type in setOf("roundabout", "rotary", "exit roundabout", "exit rotary", "roundabout turn") -> ROUNDABOUT
                modifier == "uturn" -> UTURN
                modifier == "sharp left" -> SHARP_LEFT
                modifier == "left" -> LEFT
                modifier == "slight left" -> SLIGHT_LEFT
                modifier == "sharp right" -> SHARP_RIGHT
                modifier == "right" -> RIGHT
                modifier == "slight right" -> SLIGHT_RIGHT
                else -> STRAIGHT
            }
    }
}
