/*
 * Carries one state of a place search along a route, and status picks a status line, or null, for
 * the categories a caller asked about.
 */
package ru.syritro.domain

data class PlaceSnapshot(
    val places: List<RoadPlace>,
    val completeCategories: Set<PlaceCategory>,
    val refreshing: Boolean = false,
    val onlineIds: Set<String> = emptySet(),
    val loadedParts: Int = 0,
    val totalParts: Int = 0,
    val retryInSeconds: Int? = null,
    val notice: String? = null,
    val finalSnapshot: Boolean = false,
) {
    /**
     * A notice wins even when all is loaded, null means every requested category is complete, and
     * with totalParts at zero the counter is skipped.
     */
    fun status(categories: Set<PlaceCategory>): String? = when {
        notice != null -> notice
        completeCategories.containsAll(categories) -> null
        retryInSeconds != null -> "Обновление не завершено · повтор через $retryInSeconds с"
        refreshing && totalParts > 0 -> "Загружаем объекты · $loadedParts/$totalParts"
        refreshing -> "Загружаем объекты…"
        else -> "Обновление не завершено · готовим автоматический повтор"
    }
}
