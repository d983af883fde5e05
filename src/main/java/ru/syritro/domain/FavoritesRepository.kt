/*
 * Contract for listing, saving and deleting favorite places by id.
 */
package ru.syritro.domain

interface FavoritesRepository {
    fun all(): List<FavoritePlace>
    fun save(place: FavoritePlace)
    fun delete(id: String)
}
