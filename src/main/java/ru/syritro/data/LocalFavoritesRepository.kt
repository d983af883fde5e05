/*
 * Keeps favorite places as one encoded string in private shared preferences; each save or delete
 * reads the whole list, changes it and writes it all back.
 */
package ru.syritro.data

import android.content.Context
import android.content.SharedPreferences
import ru.syritro.domain.FavoritePlace
import ru.syritro.domain.FavoritesRepository

class LocalFavoritesRepository(context: Context) : FavoritesRepository {
    private val preferences = context.getSharedPreferences("favorite_places", Context.MODE_PRIVATE)

    override fun all(): List<FavoritePlace> = FavoritesCodec.decode(preferences.getString("places", "[]") ?: "[]")

    override fun save(place: FavoritePlace) {
        val items = all().toMutableList()
        val index = items.indexOfFirst { it.id == place.id }
        // An entry with a matching id is replaced where it stands; a new id is appended.
        if (index >= 0) items[index] = place else items += place
        write(items)
    }

    override fun delete(id: String) {
        write(all().filterNot { it.id == id })
    }

    private fun write(places: List<FavoritePlace>) {
        // commit writes synchronously; check turns a false result into an IllegalStateException.
        check(
            preferences.edit()
                .putString("places", FavoritesCodec.encode(places))
                .commit(),
        ) { "Не удалось сохранить места на телефоне" }
    }
}
