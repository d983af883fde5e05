package ru.syritro.data

/** Ячейка сетки с шагом SIZE градусов. */
data class PlaceCell(val y: Int, val x: Int) {
    val key: String get() = "$y:$x"
    val south: Double get() = -90.0 + y * SIZE
    val north: Double get() = south + SIZE
    val west: Double get() = -180.0 + x * SIZE
    val east: Double get() = west + SIZE

    /** Bbox ячейки: south,west,north,east. */
    val box: String get() = "$south,$west,$north,$east"

    companion object {
        const val SIZE = 0.25
    }
}
