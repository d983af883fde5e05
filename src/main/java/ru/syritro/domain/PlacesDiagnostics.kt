/*
 * Keeps a bounded, synchronized log of search messages for display and counts the ones it drops;
 * diagnosticLabel gives a place a short label for such messages.
 */
package ru.syritro.domain

class PlacesDiagnostics(private val limit: Int = 600) {
    private val lines = ArrayDeque<String>()
    private var omitted = 0

    @Synchronized
    fun clear() {
        lines.clear()
        omitted = 0
    }

    @Synchronized
    fun add(message: String) {
        // At the limit the oldest line is dropped and counted, so with limit 600 the 601st add
        // leaves 600 lines and omitted at 1.
        if (lines.size == limit) {
            lines.removeFirst()
            omitted++
        }
        lines.addLast(message)
    }

    @Synchronized
    fun snapshot(): String = buildString {
        if (omitted > 0) appendLine("Ранних записей скрыто: $omitted")
        val rendered = lines.joinToString("\n\n")
        append(if (rendered.isEmpty()) "Поиск ещё не запускался. Выберите маршрут и дождитесь позиции GPS." else rendered)
    }
}

fun RoadPlace.diagnosticLabel(): String {
    val title = name ?: brand ?: "Без названия"
    return "${category.name}: $title ($id)"
}
