/*
 * Pairs a road's polyline geometry with its map tags, which currentSpeedLimit reads for maxspeed
 * and oneway values.
 */
package ru.syritro.domain

data class SpeedRoad(val geometry: List<Coordinate>, val tags: Map<String, String>)
