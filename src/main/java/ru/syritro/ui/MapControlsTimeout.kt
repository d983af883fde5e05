package ru.syritro.ui

/** Варианты таймаута управления картой (мс). */
object MapControlsTimeout {
    val values = listOf(100, 250, 500, 1000, 2000, 3000)
    val labels = listOf("100 мс", "250 мс", "500 мс", "1 сек", "2 сек", "3 сек")
    const val DEFAULT = 1000

    /** Назад-совместимость: миграция с прежнего целочисленного ключа в секундах (1..3 → 1..3 с). */
    fun resolve(millis: Int?, legacySeconds: Int?): Int = when {
        // A stored millis value that is not in values falls back to DEFAULT, even when a valid
        // legacy seconds value exists.
        millis != null -> if (millis in values) millis else DEFAULT
        // Legacy seconds apply only when millis is absent, e.g. 2 becomes 2000.
        legacySeconds != null && legacySeconds in 1..3 -> legacySeconds * 1000
        else -> DEFAULT
    }
}
