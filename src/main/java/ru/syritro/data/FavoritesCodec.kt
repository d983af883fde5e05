/*
 * Converts favorite places to and from a JSON array of objects holding id, name, latitude and
 * longitude. decode throws IllegalArgumentException when two entries share an id, and org.json
 * getters throw on missing keys or wrong types.
 */
package ru.syritro.data

import org.json.JSONArray
import org.json.JSONObject
import ru.syritro.domain.Coordinate
import ru.syritro.domain.FavoritePlace

object FavoritesCodec {
    /**
     * An empty list encodes as an empty array, which decode turns back into an empty list.
     */
    fun encode(places: List<FavoritePlace>): String = JSONArray().apply {
        places.forEach { put(JSONObject()
                .put("id", it.id).put("name", it.name)
                .put("latitude", it.position.latitude)
                .put("longitude", it.position.longitude)) }
    }.toString()

    fun decode(value: String): List<FavoritePlace> = JSONArray(value).let { array ->
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            FavoritePlace(item.getString("id"), item.getString("name"),
                    Coordinate(item.getDouble("latitude"), item.getDouble("longitude")))
        }
    }.also { require(it.map { place -> place.id }.distinct().size == it.size) }
}
