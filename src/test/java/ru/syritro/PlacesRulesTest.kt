/*
 * Tests for the search layers behind road cards. ObjectPlacesProvider over SqlitePlaceObjectStore
 * loads route cells in batches and resumes after failures. RetryingPlacesProvider repeats a failed
 * flow with a per-second countdown, and OverpassPlacesProvider turns the stub server's answer into
 * places and areas. The store replaces, reads, stamps and clears coverage per cell and category.
 * Tests share one eastward route along latitude 55.7 and the FUEL category set, and each store
 * they open is closed at the end.
 */
package ru.syritro

import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.syritro.data.Coverage
import ru.syritro.data.LoadedPlaceObjects
import ru.syritro.data.ObjectPlacesProvider
import ru.syritro.data.OverpassPlacesProvider
import ru.syritro.data.PlaceCell
import ru.syritro.data.RetryingPlacesProvider
import ru.syritro.data.SqlitePlaceObjectStore
import ru.syritro.data.placeCells
import ru.syritro.domain.Coordinate
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.PlaceSnapshot
import ru.syritro.domain.PlacesProvider
import ru.syritro.domain.RoadPlace
import ru.syritro.domain.SettlementBoundary
import ru.syritro.launcher.Host
import ru.syritro.launcher.StubServer

/** The rules the road-card search rests on: object cache, retries, Overpass parsing, the store. */
@RunWith(RobolectricTestRunner::class)
class PlacesRulesTest {
    private val fuel = setOf(PlaceCategory.FUEL)
    private val route = listOf(Coordinate(55.7, 37.9), Coordinate(55.7, 39.5))

    @Test
    fun theObjectCacheLoadsMissingCellsInBatchesAndResumesAfterFailures() = runBlocking<Unit> {
        val store = SqlitePlaceObjectStore(Host.application, null)
        val requested = mutableListOf<List<PlaceCell>>()
        var failing = false
        var now = 1_000_000L
        // The loader records every requested batch and throws while failing is set; now is a clock
        // the test moves forward by hand.
        val provider = ObjectPlacesProvider(store, { cells, _, _ ->
            requested += cells
            if (failing) throw IOException("нет связи")
            LoadedPlaceObjects(emptyList())
        }, now = { now })
        // For this route, placeCells with 5000.0 yields 16 cells.
        val cells = placeCells(route, 5000.0)
        assertEquals(16, cells.size)

        // First pass over an empty store: the first snapshot is refreshing, the 16 cells load in
        // four batches of four, and FUEL ends complete.
        val first = provider.observeAlong(route, route, fuel).toList()
        assertTrue(first.first().refreshing)
        assertEquals(listOf(4, 4, 4, 4), requested.map { it.size })
        assertEquals(fuel, first.last().completeCategories)
        requested.clear()
        // Second pass: every cell is fresh, so one snapshot comes back and nothing is loaded.
        assertEquals(1, provider.observeAlong(route, route, fuel).toList().size)
        assertTrue(requested.isEmpty())

        // Stale coverage is loaded again; two failures halve the batches and stop the pass.
        now += Coverage.EMPTY_TTL
        failing = true
        // After the failing pass no category is complete, and only the first two batches of four
        // were tried.
        assertTrue(provider.observeAlong(route, route, fuel).toList().last().completeCategories.isEmpty())
        assertEquals(listOf(cells.take(4), cells.subList(4, 8)), requested)
        requested.clear()
        failing = false
        provider.observeAlong(route, route, fuel).toList()
        // The next pass starts at the ninth cell and wraps round to the first eight, beginning
        // with a batch of one after two halvings from four.
        assertEquals(cells.drop(8) + cells.take(8), requested.flatten())
        assertEquals(1, requested.first().size)
        store.close()
    }

    @Test
    fun retriesCountDownAndKeepOnlineMarks() = runBlocking {
        val place = RoadPlace("node/1", PlaceCategory.FUEL, Coordinate(55.7, 37.9), "АЗС", null)
        var attempts = 0
        val delegate = object : PlacesProvider {
            override suspend fun findAlong(points: List<Coordinate>, settlementPoints: List<Coordinate>, categories: Set<PlaceCategory>) = emptyList<RoadPlace>()
            override fun observeAlong(points: List<Coordinate>, settlementPoints: List<Coordinate>, categories: Set<PlaceCategory>): Flow<PlaceSnapshot> = flow {
                // The first attempt emits a refreshing snapshot carrying onlineIds, then throws;
                // the second attempt succeeds.
                if (++attempts == 1) {
                    emit(PlaceSnapshot(listOf(place), emptySet(), refreshing = true, onlineIds = setOf(place.id)))
                    throw IOException("обрыв")
                }
                emit(PlaceSnapshot(listOf(place), categories))
            }
        }
        val waits = mutableListOf<Long>()
        // The wait lambda records each delay instead of sleeping.
        val snapshots = RetryingPlacesProvider(delegate) { waits += it }.observeAlong(route, route, fuel).toList()
        // After the first failure, retrySeconds(1) is 5, counted down in five one-second waits: 5,
        // 4, 3, 2, 1.
        assertEquals(listOf(5, 4, 3, 2, 1), snapshots.mapNotNull { it.retryInSeconds })
        assertEquals(List(5) { 1_000L }, waits)
        assertEquals("Обновление не завершено · повтор через 5 с", snapshots[2].status(fuel))
        // The snapshot after the error is no longer marked refreshing.
        assertFalse(snapshots[1].refreshing)
        // The final snapshot keeps the onlineIds of the first attempt, although the second attempt
        // emitted none.
        assertEquals(setOf(place.id), snapshots.last().onlineIds)
        assertNull(snapshots.last().status(fuel))
        // The delay doubles from 5 s per attempt and caps at 60: 5, 10, 20, 40, 60, 60.
        assertEquals(listOf(5, 10, 20, 40, 60, 60), (1..6).map(RetryingPlacesProvider::retrySeconds))
    }

    @Test
    fun overpassAnswersBecomePlacesWithCategoriesAccessAndBoundaries() = runBlocking {
        val overpass = OverpassPlacesProvider(StubServer.url + "/api/interpreter")
        // Cells run from 37.9 to 38.5 along 55.7, and every category is requested.
        val loaded = overpass.loadCells(placeCells(route.take(1) + Coordinate(55.7, 38.5), 5000.0), PlaceCategory.entries.toSet(), Coordinate(55.7, 37.9))
        val byName = loaded.places.associateBy { it.name }
        assertEquals(PlaceCategory.FUEL, byName["Лукойл"]?.category)
        assertTrue(byName.getValue("Лукойл").hasBrand)
        assertEquals(PlaceCategory.SHOP, byName["Пятёрочка"]?.category)
        assertEquals(PlaceCategory.FOOD, byName["Кафе Дорожное"]?.category)
        // No place whose name mentions "автобазы" survives parsing.
        assertFalse(loaded.places.any { it.name?.contains("автобазы") == true })
        val town = byName.getValue("Светлогорск")
        assertEquals(6, town.capitalLevel)
        // The town's boundary contains 38.2 but not 38.0 on the same latitude.
        assertTrue(Coordinate(55.7, 38.2) in town.boundary!!)
        assertFalse(Coordinate(55.7, 38.0) in town.boundary!!)
        assertEquals(Coordinate(55.7015, 38.42), byName.getValue("Газпромнефть").position)
        // The answer must be complete, with an area named Ивановка among the areas.
        assertTrue(loaded.complete && loaded.areas.any { "Ивановка" in it.names })
    }

    @Test
    fun theObjectStoreReplacesReadsAndClears() {
        val store = SqlitePlaceObjectStore(Host.application, null)
        val cell = PlaceCell(582, 871)
        val ring = listOf(Coordinate(55.70, 37.91), Coordinate(55.71, 37.91), Coordinate(55.71, 37.92), Coordinate(55.70, 37.91))
        val town = RoadPlace("relation/1", PlaceCategory.SETTLEMENT, Coordinate(55.705, 37.914), "Город", null,
            capitalLevel = 6, boundary = SettlementBoundary(listOf(ring)))
        val station = RoadPlace("node/2", PlaceCategory.FUEL, Coordinate(55.701, 37.95), "АЗС", "Бренд", hasBrand = true, roadKilometer = "12 км")
        // Written at time 1_000; FUEL coverage then holds the time and false, since a station was
        // stored.
        store.replace(listOf(cell), setOf(PlaceCategory.SETTLEMENT, PlaceCategory.FUEL), listOf(town, station), 1_000)
        assertEquals(setOf(town, station), store.read(listOf(cell), setOf(PlaceCategory.SETTLEMENT, PlaceCategory.FUEL)).toSet())
        assertEquals(Coverage(1_000, false), store.coverage(cell, PlaceCategory.FUEL))

        // A partial answer adds members and is stamped a day early; a complete empty one replaces them.
        val other = station.copy(id = "node/3", position = Coordinate(55.702, 37.96))
        // A partial answer keeps node/2 and adds node/3, and its stamp is 2_000 minus 86 400 000
        // ms.
        store.replace(listOf(cell), fuel, listOf(other), 2_000, complete = false)
        assertEquals(setOf("node/2", "node/3"), store.read(listOf(cell), fuel).map { it.id }.toSet())
        assertEquals(Coverage(2_000 - 86_400_000, false), store.coverage(cell, PlaceCategory.FUEL))
        // A complete empty answer removes both stations and records true with time 3_000.
        store.replace(listOf(cell), fuel, emptyList(), 3_000)
        assertTrue(store.read(listOf(cell), fuel).isEmpty())
        assertEquals(Coverage(3_000, true), store.coverage(cell, PlaceCategory.FUEL))

        // clear drops coverage, so it reads back as null, and drops every stored place.
        store.clear()
        assertNull(store.coverage(cell, PlaceCategory.SETTLEMENT))
        assertTrue(store.read(listOf(cell), setOf(PlaceCategory.SETTLEMENT)).isEmpty())
        store.close()
    }
}
