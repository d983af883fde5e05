/*
 * Drives the shared-trip window, which lets several cars head for one goal. A loop started at
 * construction polls the server every 5 seconds through `Trips`, keeps the last good `TripState`,
 * and passes the other members to `update`. The same loop calls `render`, which reports status and
 * own colour every time and rebuilds the dialog's views only while it is open. `entry` creates or
 * joins a trip and `action` runs owner and member commands; both refresh state and re-render
 * afterwards. The sharing flag and the `TripService` foreground service are changed together in
 * `stop` and in the sharing toggle.
 */
package ru.syritro.trips

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.InputFilter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.syritro.domain.Coordinate
import ru.syritro.ui.BadgeStyle

/** Окно совместной поездки. Каждые 5 секунд обновляет состояние поездки и список участников. */
class TripsUi(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val destination: () -> Coordinate?,
    private val accept: (Coordinate) -> Unit,
    private val update: (List<TripMember>) -> Unit,
    private val onStatus: (String) -> Unit = {},
    private val onSelfColor: (Int?) -> Unit = {}
) {
    private val trips = Trips(activity)
    private var state: TripState? = null
    private var error = ""
    private var dialog: AlertDialog? = null
    private var list: LinearLayout? = null

    init {
        // A saved sharing flag whose service is no longer running is cleared, so the status line
        // never says the position is being sent when it is not.
        if (trips.desiredSharing && !TripService.getRunning()) trips.desiredSharing = false
        scope.launch {
            while (isActive) {
                if (trips.token != null) {
                    // Cancellation is rethrown so that cancelling `scope` ends the loop instead of
                    // being shown as a connection error. A denied `TripFailure` stops sharing and
                    // forgets the trip. Any other failure keeps the previous `state`, so the last
                    // known members stay visible.
                    try {
                        // Пока передача выключена, повторно сообщает об этом серверу.
                        if (!trips.desiredSharing) trips.call("/sharing", trips.sharingBody(false))
                        state = trips.state()
                        error = ""
                    } catch (cancelled: CancellationException) { throw cancelled } catch (failure: TripFailure) {
                        error = failure.message ?: "Ошибка"
                        if (failure.denied) { stop(); trips.clear(); state = null }
                    } catch (_: Exception) {
                        error = "Нет связи с сервером · показаны последние данные"
                    }
                } else state = null
                // Callers receive only the other members; the current user is found by `memberId`
                // and left out.
                update(state?.members.orEmpty().filter { it.id != trips.memberId })
                render(); delay(5000)
            }
        }
    }

    fun open(invitation: String? = null) {
        // An invitation link that arrives with no current trip goes straight to the join form,
        // with the code already filled in.
        if (invitation != null && trips.token == null) { entry(false, invitation); return }
        val cx = BadgeStyle.themedContext(activity)
        val box = LinearLayout(cx).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12) }
        list = box
        dialog = BadgeStyle.show(BadgeStyle.dialog(activity).setTitle("Совместная поездка")
            .setView(ScrollView(cx).apply { addView(box) })
            .setNegativeButton("Закрыть", null))
        // Clearing `list` on dismiss makes later `render` calls stop after the status and colour
        // callbacks, so views are never added to a closed dialog.
        dialog?.setOnDismissListener { list = null; dialog = null }
        render()
    }

    private fun render() {
        // `onSelfColor` gets null when the user is not among the members or no state has loaded
        // yet.
        val mine = state?.members.orEmpty().firstOrNull { it.id == trips.memberId }
        onSelfColor(mine?.color)
        // For example, a trip titled "A" with sharing on and a pending error gives "A · передаю
        // позицию · нет связи". With no token the status is an empty string.
        onStatus(if (trips.token == null) "" else "${state?.title ?: "Совместная поездка"} · ${if (trips.desiredSharing) "передаю позицию" else "передача выключена"}${if (error.isNotBlank()) " · нет связи" else ""}")
        // Every render clears the box and rebuilds all rows from the current `state` and `error`.
        val box = list ?: return; box.removeAllViews()
        if (error.isNotBlank()) text(box, error, Color.rgb(255, 190, 110))
        val stateNow = state
        if (trips.token == null) {
            text(box, "Несколько машин к общей цели. Позицию видят только участники поездки после вашего включения передачи.")
            button(box, "Создать поездку") { entry(true) }
            button(box, "Войти по приглашению") { entry(false) }
            return
        }
        text(box, stateNow?.title ?: "Загрузка поездки…")
        text(box, if (trips.desiredSharing) "Моя позиция передаётся участникам" else "Моя позиция не передаётся")
        // Переключает передачу позиции; перед включением запрашивает нужные разрешения.
        button(box, if (trips.desiredSharing) "Остановить передачу позиции" else "Включить передачу позиции") {
            if (trips.desiredSharing) { stop(); render() }
            else if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without fine location, the request is made and sharing stays off; the user has
                // to press the button again after granting it.
                activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 131)
                Toast.makeText(activity, "Разрешите точную геопозицию, затем включите передачу", Toast.LENGTH_LONG).show()
            } else try {
                // On API 33 and above, notification permission is requested, but sharing starts
                // without waiting for the answer.
                if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                    activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 132)
                trips.desiredSharing = true
                activity.startForegroundService(Intent(activity, TripService::class.java)); render()
            } catch (_: Exception) { trips.desiredSharing = false; Toast.makeText(activity, "Не удалось включить передачу", Toast.LENGTH_LONG).show() }
        }
        stateNow?.let { s ->
            text(box, "До ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(s.expires))}")
            s.destination?.let { shared -> button(box, "Принять общую цель") {
                BadgeStyle.show(BadgeStyle.dialog(activity).setTitle("Общая цель").setMessage("Построить маршрут к общей цели поездки?")
                    .setPositiveButton("Построить") { _, _ -> dialog?.dismiss(); accept(shared) }.setNegativeButton("Отмена", null))
            } }
            s.members.forEach { text(box, "● ${it.name}${if (it.id == trips.memberId) " (вы)" else ""}\n${it.label()}", it.color) }
            s.invite?.let { code ->
                val link = Uri.Builder().scheme("poputi").authority("trip").appendQueryParameter("invite", code).appendQueryParameter("server", trips.server).build().toString()
                button(box, "Пригласить · ссылка") { activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${s.title}\n$link\nСервер: ${trips.server}"), "Пригласить в поездку")) }
                button(box, "Показать QR-код") { qr(link) }
                button(box, "Отозвать старое приглашение") { action { trips.call("/rotate") } }
                // One remove button is added for each non-owner member, so the owner can never
                // remove themselves.
                s.members.filter { !it.owner }.forEach { member -> button(box, "Исключить: ${member.name}") { confirm("Исключить ${member.name}?") { action { trips.call("/remove", JSONObject().put("id", member.id)) } } } }
                button(box, "Завершить поездку для всех") { confirm("Завершить поездку для всех?") { action { trips.call("/end"); stop(); trips.clear(); state = null } } }
            }
        }
        // Владельцу поездки выход не предлагается.
        if (stateNow?.members.orEmpty().none { it.id == trips.memberId && it.owner }) button(box, "Выйти из поездки") { confirm("Выйти из поездки?") { stop(); action { trips.call("/leave"); trips.clear(); state = null } } }
    }

    private fun text(box: LinearLayout, value: String, color: Int = Color.WHITE) = box.addView(TextView(box.context).apply { setText(value); textSize = 16f; setTextColor(color); setPadding(0, 10, 0, 10) })
    private fun button(box: LinearLayout, value: String, action: () -> Unit) = box.addView(Button(box.context).apply { setText(value); isAllCaps = false; setOnClickListener { action() } })
    // Turning the flag off and stopping the service always happen together. The polling loop then
    // reports the disabled sharing to the server.
    private fun stop() { trips.desiredSharing = false; activity.stopService(Intent(activity, TripService::class.java)) }
    private fun confirm(message: String, action: () -> Unit) = BadgeStyle.show(BadgeStyle.dialog(activity).setMessage(message).setPositiveButton("Да") { _, _ -> action() }.setNegativeButton("Отмена", null))
    // Runs a server command, then reloads state if a trip is still held and pushes the member
    // list. On failure it keeps the message for display. In both cases it re-renders.
    private fun action(block: suspend () -> Unit) {
        scope.launch {
            try { block(); if (trips.token != null) state = trips.state(); error = ""; update(state?.members.orEmpty().filter { it.id != trips.memberId }) }
            catch (e: Exception) { error = e.message ?: "Нет связи с сервером" }
            render()
        }
    }

    private fun entry(create: Boolean, invitation: String? = null) {
        val cx = BadgeStyle.themedContext(activity); val box = LinearLayout(cx).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12) }
        val name = EditText(cx).apply { hint = "Ваше имя"; filters = arrayOf(InputFilter.LengthFilter(40)); isSingleLine = true }
        val value = EditText(cx).apply { hint = if (create) "Название поездки" else "Ссылка или код приглашения"; isSingleLine = true; setText(invitation.orEmpty()) }
        box.addView(name); box.addView(value)
        // The option to share the current goal is enabled, and ticked by default, only when a
        // destination is selected.
        val shareGoal = CheckBox(cx).apply { text = "Использовать выбранную цель"; isEnabled = destination() != null; isChecked = isEnabled }
        if (create) box.addView(shareGoal)
        box.addView(TextView(cx).apply { setText("Передача позиции после входа выключена. Поездка действует 24 часа."); setTextColor(Color.WHITE) })
        val alert = BadgeStyle.show(BadgeStyle.dialog(activity)
            .setTitle(if (create) "Создать поездку" else "Войти в поездку").setView(box)
            .setPositiveButton("Продолжить", null).setNegativeButton("Отмена", null))
        // The click listener is replaced after `show` so that a failed check or a failed request
        // leaves the form open instead of dismissing it.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (name.text.isNotBlank() && value.text.isNotBlank()) {
                // The button is disabled while the request runs, which blocks duplicate
                // submissions. It is enabled again only on failure.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                scope.launch {
                    try {
                        val raw = value.text.toString().trim(); val code = if (raw.startsWith("poputi://")) Uri.parse(raw).getQueryParameter("invite").orEmpty() else raw
                        // Trailing slashes are trimmed before the comparison, so a link server
                        // "host/" matches a configured "host". A link without a server parameter
                        // is accepted.
                        val invitedServer = if (!create && raw.startsWith("poputi://")) Uri.parse(raw).getQueryParameter("server")?.trimEnd('/') else null
                        // `require` throws, so a mismatch lands in the catch below and is shown as
                        // an error on the input field.
                        require(invitedServer == null || invitedServer == trips.server) { "Приглашение с другого сервера. Проверьте адрес в настройках офлайн-данных" }
                        trips.enter(if (create) raw else null, name.text.toString().trim(), if (create) null else code,
                            if (create && shareGoal.isChecked) destination() else null)
                        // After a successful entry, the main window is opened if it is closed;
                        // otherwise its contents are redrawn in place.
                        state = trips.state(); error = ""; alert.dismiss(); if (dialog == null) open() else render()
                    } catch (e: Exception) { value.error = e.message ?: "Нет связи с сервером"; alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true }
                }
            } else name.error = "Укажите имя и ${if (create) "название" else "приглашение"}"
        }
    }

    private fun qr(value: String) {
        // Encodes the link into a 600×600 module matrix and copies it pixel by pixel: true becomes
        // black and false becomes white.
        val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 600, 600)
        val bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
        for (y in 0 until 600) for (x in 0 until 600) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        BadgeStyle.show(BadgeStyle.dialog(activity).setTitle("Приглашение в поездку").setView(ImageView(activity).apply { setImageBitmap(bitmap); adjustViewBounds = true })
            .setPositiveButton("Закрыть", null))
    }
}
