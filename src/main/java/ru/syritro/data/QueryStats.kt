/*
 * Holds mutable step and nanosecond counters, both starting at zero.
 */
package ru.syritro.data

class QueryStats {
    var steps = 0L
    var nanos = 0L
}
