/*
 * Records when data was fetched and whether it was empty; empty results stay fresh for 15 minutes,
 * others for one day.
 */
package ru.syritro.data

data class Coverage(
        val fetched: Long,
        val empty: Boolean
) {
    /**
     * A fetch time later than now counts as stale.
     */
    fun fresh(now: Long): Boolean = now >= fetched && now - fetched <
            if (empty) EMPTY_TTL else DATA_TTL

    companion object {
        const val DATA_TTL = 86_400_000L
        const val EMPTY_TTL = 15 * 60_000L
    }
}
