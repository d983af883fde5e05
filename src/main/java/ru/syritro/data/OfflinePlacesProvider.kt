package ru.syritro.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.last
import ru.syritro.domain.Coordinate
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.PlaceSnapshot
import ru.syritro.domain.PlacesProvider
import ru.syritro.domain.RoadPlace

class OfflinePlacesProvider(
    private val packages: OfflinePackages,
    private val online: PlacesProvider,
    private val report: (String) -> Unit = {},
) : PlacesProvider {
    // Takes the final snapshot. Flow.last throws NoSuchElementException if the flow emits nothing.
    override suspend fun findAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>,
    ): List<RoadPlace> = observeAlong(points, settlementPoints, categories).last().places

    override fun observeAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>,
    ): Flow<PlaceSnapshot> = flow {
        // Uses online search when offline packages are off or none are installed. The return keeps
        // the offline snapshot from being emitted after the online results.
        if (!packages.enabled || packages.installed().isEmpty()) {
            emitAll(online.observeAlong(points, settlementPoints, categories))
            return@flow
        }
        emit(
            packages.withInstalled { installed ->
                val requestedCells = categories.associateWith { category ->
                    placeCells(
                        points = if (category == PlaceCategory.SETTLEMENT) settlementPoints else points,
                        radius = if (category == PlaceCategory.SETTLEMENT) 3500.0 else 5000.0,
                    )
                }
                val installedCells = installed.flatMap { it.first.cells }.toSet()
                // A category counts as searchable only if every cell it needs lies in some
                // installed package.
                val searchableCategories = requestedCells
                    .filterValues { cells -> cells.all { it.key in installedCells } }
                    .keys
                val places = linkedMapOf<Long, RoadPlace>()
                // Smaller packages are read first, and putIfAbsent keeps the first copy of each
                // id. Duplicates therefore come from the smallest package holding them.
                installed.sortedBy { it.first.cells.size }.forEach { (manifest, file) ->
                    val local = readOfflinePlaces(file, requestedCells, points.first(), report, packages.labels)
                    local.forEach { place -> places.putIfAbsent(place.id, place) }
                    report(
                        "Оффлайн-пакет ${manifest.name}, данные ${manifest.timestamp}: " +
                            "${local.size} объектов в окне поиска. Overpass не используется.",
                    )
                }
                PlaceSnapshot(
                    places = places.values.toList(),
                    searchableCategories = searchableCategories,
                    notice = buildString {
                        // Data dates (the first ten characters of each timestamp, deduplicated)
                        // are shown only when every requested category is covered.
                        if (searchableCategories.containsAll(categories)) {
                            append("Оффлайн · данные OSM ")
                            append(installed.map { it.first.timestamp.take(10) }.distinct().joinToString(", "))
                        } else {
                            append("Оффлайн · для полного поиска могут понадобиться другие регионы")
                        }
                    },
                    offline = true,
                )
            },
        )
    }.flowOn(Dispatchers.IO)
}
