@file:JvmName("PlacesDiagnosticsKt")

package ru.syritro.domain

fun RoadPlace.diagnosticLabel(): String {
    // Falls back to brand, then a placeholder, when name is null.
    val title = name ?: brand ?: "Без названия"
    return "${category.name}: $title ($id)"
}
