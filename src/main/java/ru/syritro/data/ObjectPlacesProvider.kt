/*
 * Supplies places along a route from a local object store and refills the store by loading cells
 * whose coverage is missing or stale. observeAlong maps each requested category to cells and emits
 * a snapshot built from stored data. It then loads the uncovered cells in batches, saves each
 * batch and emits an updated snapshot, and finishes with a final snapshot. findAlong returns only
 * the last snapshot. A mutex serializes loading runs and cache clearing, and batchSize and
 * resumeAfter carry over from one run to the next.
 */
package ru.syritro.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.syritro.domain.Coordinate
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.PlaceSnapshot
import ru.syritro.domain.PlacesProvider
import ru.syritro.domain.RoadPlace
import ru.syritro.domain.diagnosticLabel

/** Stores typed records with independent per-cell/category coverage. */
class ObjectPlacesProvider(
  private val store: PlaceObjectStore,
  private val load: suspend (List<PlaceCell>, Set<PlaceCategory>, Coordinate) -> LoadedPlaceObjects,
  private val report: (String) -> Unit = {},
  private val now: () -> Long = System::currentTimeMillis,
) : PlacesProvider {
  private val mutex = Mutex()
  // Each failed batch halves this value, down to a minimum of 1 (4 → 2 → 1). It returns to 4 only
  // when a run ends with every requested category fully and freshly covered.
  private var batchSize = 4
  // Holds the last cell of the batch that caused a run's second failure. The next run starts with
  // the batch after the one that contains this cell.
  private var resumeAfter: PlaceCell? = null

  /** Explicitly clears the object cache without touching route state. */
  suspend fun clearCache(): Unit = withContext(Dispatchers.IO) {
    mutex.withLock { store.clear() }
  }

  override suspend fun findAlong(
    points: List<Coordinate>,
    settlementPoints: List<Coordinate>,
    categories: Set<PlaceCategory>,
  ): List<RoadPlace> = observeAlong(points, settlementPoints, categories).last().let {
    // Throws only when coverage is incomplete and nothing was found. Incomplete coverage that
    // still yields places returns those places.
    check(it.completeCategories.containsAll(categories) || it.places.isNotEmpty()) {
      "Часть территории не загружена; это не отсутствие объектов"
    }
    it.places
  }

  override fun observeAlong(
    points: List<Coordinate>,
    settlementPoints: List<Coordinate>,
    categories: Set<PlaceCategory>,
  ): Flow<PlaceSnapshot> = flow {
    // With no categories, a single empty snapshot is emitted without locking the mutex or reading
    // the store. This check comes before require, so empty points are accepted in this case.
    if (categories.isEmpty()) return@flow emit(PlaceSnapshot(emptyList(), emptySet()))
    require(points.isNotEmpty())
    mutex.withLock {
      // Settlement cells are built from settlementPoints with 3500.0, and all other categories
      // from points with 5000.0.
      val requested = categories.associateWith { category ->
        val source = if (category == PlaceCategory.SETTLEMENT) settlementPoints else points
        placeCells(source, if (category == PlaceCategory.SETTLEMENT) 3500.0 else 5000.0)
      }
      val loaded = linkedSetOf<String>()
      val initial = snapshot(requested, categories, points, loaded, false)
      // When everything is already fresh, the initial snapshot is the only emission and no loading
      // happens.
      if (initial.completeCategories.containsAll(categories)) return@withLock emit(initial)
      emit(initial.copy(refreshing = true))
      // Cells are grouped by their set of stale non-settlement categories, so a batch only
      // includes cells that need the same categories. For example, with batchSize 4, cells A and B
      // missing {X} and cell C missing {X, Y} become [A, B]→{X} and [C]→{X, Y}. Cells with nothing
      // stale fall into the empty group and are dropped.
      val pointBatches = requested.filterKeys { it != PlaceCategory.SETTLEMENT }.values
        .flatten().distinct().groupBy { cell ->
          (categories - PlaceCategory.SETTLEMENT).filter { category ->
            store.coverage(cell, category)?.fresh(now()) != true
          }.toSet()
        }.flatMap { (missing, cells) ->
          if (missing.isEmpty()) emptyList()
          else cells.chunked(batchSize).map { it to missing }
        }
      // Settlement batches are limited to at most 2 cells.
      val settlementBatches = if (PlaceCategory.SETTLEMENT in categories) {
        requested.getValue(PlaceCategory.SETTLEMENT).filter {
          store.coverage(it, PlaceCategory.SETTLEMENT)?.fresh(now()) != true
        }.chunked(minOf(batchSize, 2)).map { it to setOf(PlaceCategory.SETTLEMENT) }
      } else emptyList()
      // Alternate point and settlement batches, continuing after the last failed batch.
      val batches = buildList {
        // The two lists are interleaved as P0, S0, P1, S1, and so on. Once the shorter list runs
        // out, the rest of the longer one follows.
        for (index in 0 until maxOf(pointBatches.size, settlementBatches.size)) {
          pointBatches.getOrNull(index)?.let { add(it) }
          settlementBatches.getOrNull(index)?.let { add(it) }
        }
      }.let { all ->
        val resumeIndex = all.indexOfFirst { resumeAfter in it.first }
        // The list is rotated past the resume batch. With five batches and resumeAfter in batch 1,
        // the order becomes 2, 3, 4, 0, 1. If resumeAfter is null or not found, the index is -1
        // and the order stays the same.
        if (resumeIndex < 0) all else all.drop(resumeIndex + 1) + all.take(resumeIndex + 1)
      }
      var failures = 0
      for ((batch, batchCategories) in batches) {
        currentCoroutineContext().ensureActive()
        try {
          report("База объектов: загрузка ${batch.size} ячеек, категории $batchCategories")
          val loadedBatch = load(batch, batchCategories, points.first())
          // Checked again after the load, so a run cancelled during load writes nothing to the
          // store.
          currentCoroutineContext().ensureActive()
          store.replace(batch, batchCategories, loadedBatch.places, now(), loadedBatch.areas, loadedBatch.complete)
          report(
            "База объектов: сохранено ${loadedBatch.places.size}, " +
              "полное покрытие порции: ${loadedBatch.complete}",
          )
          // These IDs are reported later only if they are still among the visible places.
          loaded += loadedBatch.places.map { it.id }
          emit(snapshot(requested, categories, points, loaded, true))
        } catch (error: CancellationException) {
          // Rethrown so that cancellation is not counted as a batch failure.
          throw error
        } catch (error: Exception) {
          report(
            "База объектов: обновление не удалось (${error::class.java.simpleName}: " +
              "${error.message}); сохранённые объекты доступны, покрытие не подтверждено. " +
              "Повтор разрешён сразу.",
          )
          // The smaller size only affects later runs, because this run's batches are already
          // built.
          batchSize = (batchSize / 2).coerceAtLeast(1)
          // This counts all failures in the run, not just consecutive ones, so any second failure
          // ends the run.
          failures++
          if (failures >= 2) {
            resumeAfter = batch.last()
            break
          }
        }
      }
      // Completeness is recomputed from the store, because a load can still leave coverage
      // unconfirmed.
      val final = snapshot(requested, categories, points, loaded, false)
      if (final.completeCategories.containsAll(categories)) {
        batchSize = 4
        resumeAfter = null
      }
      emit(final)
    }
  }.flowOn(Dispatchers.IO).conflate()

  private fun snapshot(
    requested: Map<PlaceCategory, List<PlaceCell>>,
    categories: Set<PlaceCategory>,
    points: List<Coordinate>,
    loaded: Set<String>,
    loading: Boolean,
  ): PlaceSnapshot {
    val currentTime = now()
    // A category is complete only when every one of its cells has fresh coverage at a single
    // timestamp.
    val complete = requested.filter { (category, cells) ->
      cells.all { cell -> store.coverage(cell, category)?.fresh(currentTime) == true }
    }.keys
    val currentSettlementNames = if (PlaceCategory.SETTLEMENT in categories) {
      store.currentNames(points.first())
    } else emptySet()
    val visible = requested.flatMap { (category, cells) ->
      store.read(cells, setOf(category))
    }.distinctBy(RoadPlace::id)
    val settlementSource = if (PlaceCategory.SETTLEMENT in categories) {
      visible.filter { it.category == PlaceCategory.SETTLEMENT }
    } else {
      // When settlements were not requested, the stored settlements of all requested cells are
      // still read so they can be used for enrichment.
      store.read(requested.values.flatten().distinct(), setOf(PlaceCategory.SETTLEMENT))
    }
    val places = store.enrich(visible, settlementSource)
      .filter { place ->
        if (place.category != PlaceCategory.SETTLEMENT) return@filter true
        // A settlement counts as current if its boundary contains the first route point or its
        // name is in the store's current names. Such settlements are hidden but stay in the store.
        val inside = place.boundary?.contains(points.first()) == true ||
          place.name in currentSettlementNames
        if (inside) report("${place.diagnosticLabel()}: сохранён в базе, " +
          "скрыт для маршрута — текущее поселение по границе/имени")
        !inside
      }
    val loadStatus = if (loading) "проверяем недостающие участки" else "загрузка завершена"
    report(
      "База объектов: ${places.size}; категории с полным свежим покрытием " +
        "$complete; $loadStatus. Неполные/устаревшие данные не подтверждают " +
        "отсутствие объектов.",
    )
    // Counts each fresh cell and category pair, so a cell requested for two categories is counted
    // twice in both totals.
    val loadedParts = requested.entries.sumOf { (category, cells) ->
      cells.count { cell -> store.coverage(cell, category)?.fresh(currentTime) == true }
    }
    val totalParts = requested.values.sumOf { it.size }
    return PlaceSnapshot(
      places,
      complete,
      loading,
      loaded.intersect(places.map(RoadPlace::id).toSet()),
      loadedParts,
      totalParts,
    )
  }
}
