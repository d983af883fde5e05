package ru.syritro.domain

interface RoutingProvider {
    suspend fun route(origin: Coordinate, destination: Coordinate): Route
    /**
     * Unlike route, this may return null, which callers must handle.
     */
    suspend fun routeThrough(points: List<Coordinate>): Route?
}
