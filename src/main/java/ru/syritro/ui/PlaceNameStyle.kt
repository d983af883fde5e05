package ru.syritro.ui

import android.graphics.Typeface
import android.widget.TextView

/** Единый стиль заголовка названия точки: жирный шрифт при выделении. */
object PlaceNameStyle {
    fun apply(view: TextView, emphasized: Boolean) {
        view.typeface = if (emphasized) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // Set both ways, so reusing a view after emphasis clears fake bold.
        view.paint.isFakeBoldText = emphasized
    }
}
