/*
 * Lists pacing choices for POI access, each with a label and a delay in milliseconds, and from
 * maps a stored name back, falling back to SECOND for null or unknown names.
 */
package ru.syritro.domain

enum class PoiAccessSettings(val label: String, val intervalMillis: Long) {
    OFF("Выключено", 0),
    IMMEDIATE("Без задержки", 0),
    MS200("С задержкой 200 мс", 200),
    MS500("С задержкой 500 мс", 500),
    SECOND("С задержкой 1 сек", 1_000);

    val enabled: Boolean get() = this != OFF

    companion object {
        fun from(value: String?): PoiAccessSettings =
            entries.firstOrNull { it.name == value } ?: SECOND
    }
}
