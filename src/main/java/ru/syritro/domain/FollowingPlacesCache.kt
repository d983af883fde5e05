/*
 * Accumulates UpcomingPlace entries per category, keyed by place id, so a later merge replaces an
 * earlier entry for the same place. Passed entries are pruned whenever ahead is read.
 * refreshLabels rewrites every entry against the latest RoadPlace list.
 */
package ru.syritro.domain

class FollowingPlacesCache {
    private val rows = mutableMapOf<PlaceCategory, LinkedHashMap<String, UpcomingPlace>>()

    fun refreshLabels(places: List<RoadPlace>) {
        val knownPlaces = places.associateBy(RoadPlace::id)
        rows.values.forEach { entries ->
            entries.replaceAll { _, entry -> entry.refreshLabelMetadata(knownPlaces) }
        }
    }

    fun clear() = rows.clear()

    fun merge(category: PlaceCategory, found: List<UpcomingPlace>) {
        val entries = rows.getOrPut(category) { linkedMapOf() }
        // Items of any other category are ignored; when the same id appears twice, the last one
        // wins.
        found.filter { it.place.category == category }.forEach { entries[it.place.id] = it }
    }

    fun ahead(category: PlaceCategory, meters: Double): List<UpcomingPlace> {
        val entries = rows[category] ?: return emptyList()
        // Pruning mutates the cache itself, so passed places never come back.
        entries.entries.removeAll { it.value.routeMeters < meters }
        // Entries are ordered by arrivalMeters, not by insertion order.
        return entries.values.sortedBy(UpcomingPlace::arrivalMeters)
    }
}
