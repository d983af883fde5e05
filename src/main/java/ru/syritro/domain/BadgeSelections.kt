/*
 * Keeps one chosen UpcomingPlace per category and forgets it once the given meters goes past the
 * choice's routeMeters.
 */
package ru.syritro.domain

class BadgeSelections {
    private val choices = mutableMapOf<PlaceCategory, UpcomingPlace>()

    fun refreshLabels(places: List<RoadPlace>) {
        val knownPlaces = places.associateBy(RoadPlace::id)
        choices.replaceAll { _, choice -> choice.refreshLabelMetadata(knownPlaces) }
    }

    fun clear() = choices.clear()

    fun select(category: PlaceCategory, item: UpcomingPlace, meters: Double): Boolean {
        // A place of another category, or one already passed, is rejected; for example,
        // routeMeters 500 with meters 620 returns false.
        if (item.place.category != category || item.routeMeters < meters) return false
        choices[category] = item
        return true
    }

    fun current(category: PlaceCategory, meters: Double): UpcomingPlace? {
        val choice = choices[category] ?: return null
        // Expiry happens lazily on read and removes the entry.
        return if (choice.routeMeters < meters) {
            choices.remove(category)
            null
        } else {
            choice
        }
    }
}
