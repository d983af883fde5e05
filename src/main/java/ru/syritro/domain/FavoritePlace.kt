/*
 * A named saved position; the constructor rejects a blank id, and a name that is blank or longer
 * than 100 characters.
 */
package ru.syritro.domain

data class FavoritePlace(val id: String, val name: String, val position: Coordinate) {
    init {
        require(id.isNotBlank())
        require(name.isNotBlank() && name.length <= 100)
    }
}
