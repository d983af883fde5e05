/*
 * Gives dialogs and map callouts a shared dark, rounded look. Dialogs are built in the BadgeDialog
 * theme through themedContext or dialog, then passed to show. show displays the dialog and walks
 * its context chain to find a MapDialogHost. It notifies that host when the dialog opens and again
 * when its window detaches, then clears the framework panel backgrounds so the rounded drawable
 * shows through. callout builds a title and snippet view whose density is scaled by
 * MapOverlayScale.
 */
package ru.syritro.ui

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ru.syritro.R

object BadgeStyle {
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The fill is nearly opaque (alpha 240), and the stroke is at least 1 px even where 1dp
     * truncates to 0.
     */
    fun background(context: Context): GradientDrawable = GradientDrawable().apply {
        setColor(Color.argb(240, 23, 29, 37))
        cornerRadius = context.dp(18).toFloat()
        setStroke(context.dp(1).coerceAtLeast(1), Color.rgb(111, 133, 153))
    }

    fun themedContext(context: Context): Context =
        ContextThemeWrapper(context, R.style.BadgeDialog)

    fun dialog(context: Context): AlertDialog.Builder =
        AlertDialog.Builder(themedContext(context))

    /**
     * Builder-made dialogs are created here and then go through the same show path as prebuilt
     * ones.
     */
    fun show(builder: AlertDialog.Builder): AlertDialog =
        show(builder.create())

    fun show(dialog: AlertDialog): AlertDialog {
        // Showing first installs the alert layout, so the panel lookups below can find their
        // views.
        dialog.show()
        var owner: Context = dialog.context
        // Unwrap context wrappers until the hosting map screen is found
        while (owner !is MapDialogHost && owner is ContextWrapper) {
            val next = owner.baseContext
            // A wrapper whose baseContext is itself ends the walk instead of looping forever.
            if (next === owner) break
            owner = next!!
        }
        val mapOwner = owner as? MapDialogHost
        val root = dialog.window?.decorView
        // onMapDialogClosed is registered only when onMapDialogOpened was called. The listener
        // removes itself, so each dialog closes its host at most once.
        if (root != null && mapOwner != null) {
            mapOwner.onMapDialogOpened()
            root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = Unit
                override fun onViewDetachedFromWindow(view: View) {
                    view.removeOnAttachStateChangeListener(this)
                    mapOwner.onMapDialogClosed()
                }
            })
        }
        dialog.window?.setBackgroundDrawable(background(dialog.context))
        listOf(
            "parentPanel",
            "topPanel",
            "contentPanel",
            "customPanel",
            "buttonPanel",
            "custom",
        ).forEach { name ->
            val id = dialog.context.resources.getIdentifier(name, "id", "android")
            if (id != 0) dialog.findViewById<View>(id)?.setBackgroundColor(Color.TRANSPARENT)
        }
        return dialog
    }

    fun callout(base: Context, title: String?, snippet: String?): View {
        val configuration = Configuration(base.resources.configuration)
        // The stored scale is applied as a percentage, so 440 dpi at 125 gives 550 dpi.
        // coerceAtLeast keeps the density positive when the scale is 0 or less.
        val density = (base.resources.displayMetrics.densityDpi *
            MapOverlayScale.load(base) / 100f).toInt()
        configuration.densityDpi = density.coerceAtLeast(1)
        val context = base.createConfigurationContext(configuration)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = background(context)
            setPadding(context.dp(16), context.dp(12), context.dp(16), context.dp(12))
            // Text width is capped at the screen width minus 64dp but never below 120dp, both
            // measured in the scaled context.
            val maxCalloutWidth = (context.resources.displayMetrics.widthPixels - context.dp(64))
                .coerceAtLeast(context.dp(120))
            // A null or blank title or snippet is left out, so if both are blank the callout is an
            // empty padded box.
            if (!title.isNullOrBlank()) {
                addView(TextView(context).apply {
                    text = title
                    textSize = 16f
                    setTextColor(Color.WHITE)
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    maxWidth = maxCalloutWidth
                })
            }
            if (!snippet.isNullOrBlank()) {
                addView(TextView(context).apply {
                    text = snippet
                    textSize = 14f
                    setTextColor(Color.rgb(200, 214, 239))
                    maxWidth = maxCalloutWidth
                    setPadding(0, context.dp(4), 0, 0)
                })
            }
        }
    }
}
