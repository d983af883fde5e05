/*
 * Decodes a WKB Polygon or MultiPolygon into a `SettlementBoundary`. The first ring of each
 * polygon goes to the outer rings and the rest go to the inner rings. Every count, coordinate and
 * size is checked, so malformed input fails with an exception rather than producing a partial
 * result.
 */
package ru.syritro.data

import java.nio.ByteBuffer
import java.nio.ByteOrder
import ru.syritro.domain.Coordinate
import ru.syritro.domain.SettlementBoundary

internal fun decodeWkb(bytes: ByteArray): SettlementBoundary {
    require(bytes.size in 9..32_000_000)
    val input = ByteBuffer.wrap(bytes)
    val outer = mutableListOf<List<Coordinate>>()
    val inner = mutableListOf<List<Coordinate>>()
    var totalPoints = 0
    fun readPolygon() {
        val rings = input.readCount(100_000)
        require(rings > 0)
        repeat(rings) { ringIndex ->
            val points = input.readCount(2_000_000)
            totalPoints += points
            // The remaining-bytes check rejects a count larger than the data before the list is
            // allocated; each point takes 16 bytes.
            require(points >= 4 && totalPoints <= 2_000_000 && points.toLong() * 16 <= input.remaining())
            val ring = List(points) {
                val lon = input.double
                val lat = input.double
                require(lon.isFinite() && lat.isFinite() && lon in -180.0..180.0 && lat in -90.0..90.0)
                // WKB stores longitude first, while `Coordinate` takes latitude first.
                Coordinate(lat, lon)
            }
            require(ring.first() == ring.last())
            if (ringIndex == 0) outer += ring else inner += ring
        }
    }
    when (input.readHeader()) {
        3 -> readPolygon()
        // Each member polygon carries its own header and byte order.
        6 -> repeat(input.readCount(100_000).also { require(it > 0) }) {
            require(input.readHeader() == 3)
            readPolygon()
        }
        else -> error("Ожидался полигон WKB")
    }
    // Trailing bytes make the input invalid.
    require(!input.hasRemaining())
    return SettlementBoundary(outer, inner)
}

private fun ByteBuffer.readCount(maximum: Int): Int =
    int.also { require(it in 0..maximum) }

/**
 * Sets the buffer's byte order from the order byte and returns the geometry type.
 */
private fun ByteBuffer.readHeader(): Int {
    order(
        when (get().toInt()) {
            0 -> ByteOrder.BIG_ENDIAN
            1 -> ByteOrder.LITTLE_ENDIAN
            else -> error("Некорректный WKB")
        },
    )
    return int
}
