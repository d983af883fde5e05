package ru.syritro.domain

/**
 * Suspending, so roadsAround must be called from a coroutine.
 */
interface SpeedLimitProvider {
    /** Дороги вокруг указанной позиции. */
    suspend fun roadsAround(position: Coordinate): List<SpeedRoad>
}
