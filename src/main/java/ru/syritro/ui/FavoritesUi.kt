/*
 * Builds the favorite-places dialogs in code: a list, a single-place card, and a create/edit form.
 * Each one is a LinearLayout column filled with views and shown through BadgeStyle. Row and card
 * actions close their own dialog before starting route, edit or delete. Saving and deleting go
 * through the repository, then call onChanged and rebuild the list with showList. Public entry
 * points run their repository work inside attempt, so an exception becomes an error dialog instead
 * of a crash.
 */
package ru.syritro.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import ru.syritro.R
import ru.syritro.domain.Coordinate
import ru.syritro.domain.FavoritePlace
import ru.syritro.domain.FavoritesRepository
import java.util.Locale
import java.util.UUID

class FavoritesUi(
    private val activity: Activity,
    private val repository: FavoritesRepository,
    private val onChanged: () -> Unit,
    private val onRoute: (Coordinate) -> Unit,
    private val onFocus: (FavoritePlace) -> Unit,
    private val currentPosition: () -> Coordinate?,
) {
    /**
     * Every view is built with this themed context, while dialogs and toasts use the activity.
     */
    private val context = BadgeStyle.themedContext(activity)
    /**
     * Holds the list dialog that is open, so showList and row taps can dismiss it before a new one
     * appears.
     */
    private var listDialog: AlertDialog? = null

    /**
     * Converts dp to pixels and truncates the result, e.g. 16 dp at density 2.75 gives 44.0, so 44
     * px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private fun column() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(8))
    }

    /**
     * Catches any Exception thrown by action and shows its message in a dialog, or a generic text
     * when the message is null.
     */
    private fun attempt(action: () -> Unit) {
        try {
            action()
        } catch (error: Exception) {
            BadgeStyle.show(
                BadgeStyle.dialog(activity).setTitle("Избранные места")
                    .setMessage(error.message ?: "Не удалось открыть места")
                    .setPositiveButton(android.R.string.ok, null)
            )
        }
    }

    fun showList(): Unit = attempt {
        // Dismisses the earlier list first, so refreshing after a save or delete never stacks two
        // lists.
        listDialog?.dismiss()
        val content = column()
        content.addView(Button(context).apply {
            text = "Сохранить мою позицию"; isAllCaps = false
            setOnClickListener {
                // Position may still be unknown (null); then only a toast is shown and no form
                // opens.
                val position = currentPosition()
                if (position != null) edit(null, position)
                else Toast.makeText(activity, "Дождитесь определения позиции", Toast.LENGTH_SHORT).show()
            }
        })
        val places = repository.all()
        // With no saved places, a hint is shown under the save button instead of rows.
        if (places.isEmpty()) content.addView(TextView(context).apply {
            text = "Пока нет избранных мест. Удерживайте точку на карте и выберите «Сохранить место»."
            setPadding(0, dp(12), 0, dp(12))
        })
        places.forEach { place ->
            content.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(TextView(context).apply {
                    text = place.name; textSize = 16f; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, dp(6), dp(8), dp(6)); minimumHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
                    setOnClickListener { listDialog?.dismiss(); onFocus(place) }
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(actions(place) { listDialog?.dismiss() })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        listDialog = BadgeStyle.show(
            BadgeStyle.dialog(activity).setTitle("Избранные места")
                .setView(ScrollView(context).apply { addView(content) })
                .setPositiveButton("Закрыть", null)
        )
    }

    fun showPlace(place: FavoritePlace) {
        val content = column()
        content.addView(TextView(context).apply {
            text = coordinates(place.position); setTextColor(Color.rgb(200, 214, 239))
        })
        // Declared before the dialog exists because the close lambda captures this variable and
        // reads it only at click time, after the assignment below.
        var dialog: AlertDialog? = null
        content.addView(actions(place) { dialog?.dismiss() })
        dialog = BadgeStyle.show(
            BadgeStyle.dialog(activity).setTitle(place.name).setView(content)
                .setNegativeButton("Закрыть", null)
        )
    }

    /**
     * Builds the route, edit and delete buttons for a place. Each click runs close before its own
     * action, so the calling dialog is gone before the next one opens.
     */
    private fun actions(place: FavoritePlace, close: () -> Unit) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL

        fun actionButton(label: String, icon: Int, block: () -> Unit) {
            addView(ImageButton(context).apply {
                setImageResource(icon); setColorFilter(Color.rgb(155, 224, 180))
                setBackgroundColor(Color.TRANSPARENT); contentDescription = "$label: ${place.name}"
                tooltipText = label; setPadding(dp(12), dp(12), dp(12), dp(12))
                setOnClickListener { close(); block() }
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        }

        actionButton("Маршрут", R.drawable.ic_route) { onRoute(place.position) }
        actionButton("Редактировать", R.drawable.ic_edit) { edit(place, place.position) }
        // Delete asks for confirmation first; on confirm it deletes by id, notifies, and reopens a
        // fresh list.
        actionButton("Удалить", R.drawable.ic_delete) {
            BadgeStyle.show(
                BadgeStyle.dialog(activity).setTitle("Удалить «${place.name}»?")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Удалить") { _, _ ->
                        attempt { repository.delete(place.id); onChanged(); showList() }
                    }
            )
        }
    }

    /**
     * A null place means a new entry, and point only prefills the coordinate fields.
     */
    fun edit(place: FavoritePlace?, point: Coordinate) {
        val content = column()
        val name = editInput(content, "Название", place?.name.orEmpty(), false)
        val latitude = editInput(content, "Широта", point.latitude.toString(), true)
        val longitude = editInput(content, "Долгота", point.longitude.toString(), true)
        val dialog = BadgeStyle.dialog(activity)
            .setTitle(if (place == null) "Сохранить место" else "Редактировать место")
            .setView(ScrollView(context).apply { addView(content) })
            .setNegativeButton("Отмена", null).setPositiveButton("Сохранить", null).create()
        dialog.setOnShowListener {
            // The positive button is rewired so invalid input keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val nameValue = name.text.toString().trim()
                val y = latitude.text.toString().replace(',', '.').toDoubleOrNull()
                val x = longitude.text.toString().replace(',', '.').toDoubleOrNull()
                // Checks run in order (name, latitude, longitude), so each click marks only the
                // first bad field. The ranges are inclusive, so 90 passes and 90.5 fails.
                when {
                    nameValue.isBlank() -> name.error = "Введите название"
                    y == null || !y.isFinite() || y !in -90.0..90.0 -> latitude.error = "От −90 до 90"
                    x == null || !x.isFinite() || x !in -180.0..180.0 -> longitude.error = "От −180 до 180"
                    else -> attempt {
                        // An edit keeps the existing id and a new place gets a random UUID.
                        // Latitude goes first into Coordinate.
                        repository.save(FavoritePlace(place?.id ?: UUID.randomUUID().toString(), nameValue, Coordinate(y, x)))
                        onChanged(); dialog.dismiss(); showList()
                    }
                }
            }
        }
        BadgeStyle.show(dialog)
    }

    /**
     * Adds a label and then the field to content, and returns the field so the caller can read it
     * later.
     */
    private fun editInput(content: LinearLayout, label: String, value: String, decimal: Boolean): EditText {
        content.addView(TextView(context).apply { text = label })
        return EditText(context).apply {
            isSingleLine = true; setText(value)
            // Coordinate fields allow a sign and a decimal point; the name field is text,
            // capitalizes sentences, and is capped at 100 characters.
            inputType = if (decimal) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                InputType.TYPE_NUMBER_FLAG_SIGNED else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            if (!decimal) filters = arrayOf(InputFilter.LengthFilter(100))
        }.also(content::addView)
    }

    /**
     * Locale.US keeps the dot as the separator on every device, e.g. 55.7558, 37.6173 becomes
     * "55.755800, 37.617300".
     */
    private fun coordinates(point: Coordinate) = String.format(Locale.US, "%.6f, %.6f", point.latitude, point.longitude)
}
