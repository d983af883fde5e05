package ru.syritro.domain

interface RoutingProvider {
    suspend fun route(origin: Coordinate, destination: Coordinate): Route
    /**
     * Like route, this never returns null: a failure is thrown.
     */
    suspend fun routeThrough(points: List<Coordinate>): Route
}
