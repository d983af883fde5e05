/*
 * Tells whether a settlement arrival is a boundary crossing or an approximate placement.
 */
package ru.syritro.domain

enum class SettlementArrival { BOUNDARY, APPROXIMATE }
