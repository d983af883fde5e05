/*
 * Defines a source of places along a route's points, where observeAlong by default wraps one
 * findAlong call in a flow that emits a single snapshot with every requested category marked
 * complete.
 */
package ru.syritro.domain

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

interface PlacesProvider {
    suspend fun findAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate> = points,
        categories: Set<PlaceCategory> = PlaceCategory.entries.toSet(),
    ): List<RoadPlace>

    fun observeAlong(
        points: List<Coordinate>,
        settlementPoints: List<Coordinate>,
        categories: Set<PlaceCategory>,
    ): Flow<PlaceSnapshot> = flow {
        emit(PlaceSnapshot(findAlong(points, settlementPoints, categories), categories))
    }
}
