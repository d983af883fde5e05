/*
 * Builds and shows a dialog for managing downloadable offline data packages, and keeps it live
 * while it is open. The local `render` rebuilds the package list from installed packages plus the
 * last fetched catalog. `refreshCatalog` fetches that catalog in a coroutine and re-renders. Two
 * collectors follow the manager's transfer state and revision, so downloads, failures and outside
 * changes refresh the rows. Dismissing the dialog cancels all three jobs; `onChanged` is called
 * after every change the dialog makes or sees.
 */
package ru.syritro.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.syritro.R
import ru.syritro.data.OfflinePackage
import ru.syritro.data.OfflinePackages

object OfflinePackagesUi {
    /**
     * Converts dp to pixels and truncates, e.g. 48 dp at density 2.75 gives 132 px.
     */
    private fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun Context.label(value: String) = TextView(this).apply {
        text = value; setTextColor(Color.WHITE); textSize = 14f; setPadding(0, dp(8), 0, dp(5))
    }

    fun show(context: Context, manager: OfflinePackages, scope: CoroutineScope, onChanged: () -> Unit) {
        // Shared by `render` and `refreshCatalog`; it stays empty until the first fetch succeeds,
        // so the list first shows installed packages only.
        var catalog: List<OfflinePackage> = emptyList()
        var refresh: Job? = null

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(context.dp(16), context.dp(8), context.dp(16), context.dp(8))
        }
        content.addView(context.label("Скачанные регионы используются без Overpass. Карта и расчёт маршрута пока требуют интернет."))

        val use = Switch(context).apply {
            text = "Использовать скачанные данные"
            isChecked = manager.enabled
            minimumHeight = context.dp(48)
            setTextColor(Color.WHITE)
            // The setting is written and reported at once; no save step is needed.
            setOnCheckedChangeListener { _, value -> manager.enabled = value; onChanged() }
        }
        content.addView(use)
        content.addView(context.label("Адрес сервера"))

        // Edits are stored in `manager.server` only when the refresh button is pressed.
        val server = EditText(context).apply {
            setText(manager.server); setTextColor(Color.WHITE); setSingleLine(); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            contentDescription = "Адрес сервера пакетов"
        }
        val serverRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        serverRow.addView(server, LinearLayout.LayoutParams(0, context.dp(56), 1f))
        content.addView(serverRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Points at the percent label of the row being downloaded, if that row exists, so progress
        // ticks can update the text without a full rebuild; `render` clears it first.
        var transferPercent: TextView? = null
        content.addView(list)
        content.addView(context.label("© OpenStreetMap contributors · ODbL 1.0. Часть границ может отсутствовать в исходных данных."))

        // Adds a 48 dp icon button to a row; a disabled button stays visible at 40% opacity. The
        // description joins the action title and package name for screen readers and the tooltip.
        fun action(row: LinearLayout, item: OfflinePackage, title: String, icon: Int, enabled: Boolean, click: () -> Unit) {
            val button = ImageButton(context).apply {
                setImageResource(icon); scaleType = ImageView.ScaleType.CENTER_INSIDE
                setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
                val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless))
                background = attrs.getDrawable(0); attrs.recycle()
                isEnabled = enabled; alpha = if (enabled) 1f else .4f
                contentDescription = "$title: ${item.name}"; tooltipText = contentDescription; setOnClickListener { click() }
            }
            row.addView(button, LinearLayout.LayoutParams(context.dp(48), context.dp(48)))
        }

        // Drops and recreates every row, so it can be called again after any state change.
        fun render() {
            list.removeAllViews(); transferPercent = null
            val installed = manager.installed(); val transfer = manager.state.value
            // Installed entries come first, so they win over catalog entries with the same id
            val visible = (installed + catalog).distinctBy { it.id }
            if (visible.isEmpty()) list.addView(context.label("Нет загруженных регионов. Обновите список доступных данных."))
            visible.forEach { item ->
                val installedItem = installed.find { it.id == item.id }; val catalogItem = catalog.find { it.id == item.id }
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, context.dp(8), 0, context.dp(8))
                }
                val textColumn = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                textColumn.addView(context.label(item.name).apply { textSize = 16f; setTypeface(null, Typeface.BOLD); setPadding(0, 0, context.dp(8), context.dp(3)) })
                // An installed package shows its unpacked size and an uninstalled one its download
                // size, in decimal megabytes: 12_345_678 bytes gives 12.3 with the default
                // locale's decimal mark.
                val size = "%.1f МБ".format((if (installedItem != null) item.unpackedBytes else item.bytes) / 1_000_000.0)
                // Uses only the first ten characters of the timestamp, or the whole string if it
                // is shorter.
                textColumn.addView(context.label("$size · ${item.timestamp.take(10)}").apply {
                    textSize = 12f; setTextColor(Color.rgb(190, 202, 216)); setPadding(0, 0, context.dp(8), 0)
                })
                row.addView(textColumn, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                val transferMine = transfer.running && transfer.id == item.id
                // The transfer slot is shown for the package being transferred, one not installed,
                // or one whose catalog hash differs from the installed one. In the two
                // non-transfer cases a catalog entry exists, so `catalogItem` is non-null there.
                if (transferMine || installedItem == null || (catalogItem != null && catalogItem.sha256 != installedItem.sha256)) {
                    // The running download shows a spinner with a percent label, and tapping it
                    // cancels the transfer.
                    if (transferMine) {
                        row.addView(FrameLayout(context).apply {
                            contentDescription = "Отменить скачивание: ${item.name}"; tooltipText = contentDescription
                            isFocusable = true
                            setOnClickListener { manager.cancel() }
                            addView(ProgressBar(context).apply {
                                isIndeterminate = true; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                                indeterminateTintList = ColorStateList.valueOf(Color.rgb(155, 224, 180))
                            }, FrameLayout.LayoutParams(context.dp(44), context.dp(44), Gravity.CENTER))
                            transferPercent = TextView(context).apply {
                                text = "${transfer.percent}%"; textSize = 10f; setTextColor(Color.WHITE)
                                gravity = Gravity.CENTER; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            }
                            addView(transferPercent, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                        }, LinearLayout.LayoutParams(context.dp(48), context.dp(48)))
                    } else action(row, item, if (installedItem == null) "Загрузить" else "Обновить",
                        if (installedItem == null) R.drawable.ic_offline_download else R.drawable.ic_offline_refresh,
                        !transfer.running) { catalogItem?.let(manager::start) }
                }
                // Delete is hidden for the package being transferred and disabled while any
                // transfer runs; after removal the list is rebuilt and the change reported.
                if (installedItem != null && !transferMine) action(row, item, "Удалить", R.drawable.ic_offline_delete, !transfer.running) { scope.launch { manager.remove(item.id); render(); onChanged() } }
                list.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                // The 1 dp divider can truncate to 0 px at low density (0.75 gives 0), so it is
                // kept at least 1 px.
                list.addView(View(context).apply { setBackgroundColor(Color.rgb(66, 78, 92)) }, LinearLayout.LayoutParams(MATCH_PARENT, context.dp(1).coerceAtLeast(1)))
            }
        }

        // Only one fetch runs at a time: a new call cancels the previous job.
        fun refreshCatalog(save: Boolean) {
            refresh?.cancel(); refresh = scope.launch {
                try {
                    // `if (save)` governs only the server assignment; the error is cleared and the
                    // catalog fetched in both cases.
                    if (save) manager.server = server.text.toString().trim(); server.error = null; catalog = manager.catalog(); render()
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the job is not shown as a fetch error.
                    throw e
                } catch (e: Exception) {
                    server.error = "Не удалось получить список: ${e.message}"
                }
            }
        }
        val refreshButton = ImageButton(context).apply {
            setImageResource(R.drawable.ic_offline_refresh); scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
            val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless))
            background = attrs.getDrawable(0); attrs.recycle()
            contentDescription = "Сохранить адрес и обновить список"; tooltipText = contentDescription
            setOnClickListener { refreshCatalog(true) }
        }
        serverRow.addView(refreshButton, LinearLayout.LayoutParams(context.dp(48), context.dp(48)))
        // Shows installed packages before the dialog opens; the catalog fills in later.
        render()
        val dialog = BadgeStyle.show(BadgeStyle.dialog(context).setTitle("Офлайн-данные")
            .setView(ScrollView(context).apply { addView(content, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) })
            .setPositiveButton("Закрыть", null))
        val progress = scope.launch {
            // Starts from the current state so only later changes can raise a toast.
            var last = manager.state.value
            manager.state.collect {
                // Only a new, finished state whose text begins with the failure prefix is shown as
                // a toast.
                if (it != last && !it.running && it.text.startsWith("Не удалось")) Toast.makeText(context, it.text, Toast.LENGTH_LONG).show()
                transferPercent?.text = "${it.percent}%"
                // Rows are rebuilt only when a transfer starts, stops or moves to another package;
                // percent changes just update the label.
                if (it.running != last.running || it.id != last.id) render(); last = it
            }
        }
        // Revision changes made elsewhere rebuild the list
        val initial = manager.revision.value
        val changes = scope.launch {
            manager.revision.collect { if (it != initial) { render(); onChanged() } }
        }
        // Fetches from the stored server without saving the text field.
        refreshCatalog(false)
        // Stops all collectors and any pending fetch so none of them touch this dialog's views
        // after it closes.
        dialog.setOnDismissListener { progress.cancel(); changes.cancel(); refresh?.cancel() }
    }
}
