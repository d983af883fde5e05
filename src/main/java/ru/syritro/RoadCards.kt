/*
 * Draws the road-card panel: for each enabled category, it shows the nearest upcoming place on the
 * route or the reason there is none. It also keeps the card settings in the preferences file
 * "road_cards". The search feeds it through show() for each new snapshot, resolved() for each
 * category result and passed() as the car moves, and render() rebuilds the cards from these and
 * the last route projection. Settings are read through getters on every access, so
 * MainActivity.startPlaces always gets current values, and showSettings writes them and restarts
 * the search. Tapping a card opens a list of following places, filled by its own search that is
 * cancelled when the list closes.
 */
package ru.syritro

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import ru.syritro.domain.BadgeSelections
import ru.syritro.domain.FollowingPlacesCache
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.PlaceFilters
import ru.syritro.domain.PlaceSearchDepth
import ru.syritro.domain.PlaceSearchDepths
import ru.syritro.domain.PlaceSnapshot
import ru.syritro.domain.PoiAccessSettings
import ru.syritro.domain.RouteProjection
import ru.syritro.domain.SettlementArrival
import ru.syritro.domain.SettlementFilter
import ru.syritro.domain.UpcomingPlace
import ru.syritro.domain.UpcomingPlaces
import ru.syritro.domain.arrivalTimeText
import ru.syritro.domain.followingListName
import ru.syritro.domain.hasEmphasizedListName
import ru.syritro.ui.BadgeStyle
import ru.syritro.ui.MapControlsTimeout
import ru.syritro.ui.MapOverlayScale
import ru.syritro.ui.PlaceNameStyle
import ru.syritro.ui.PlaceOriginStyle

/** Whole metres under 1 km, otherwise kilometres with one decimal. */
internal fun Context.distanceText(meters: Double): String =
    if (meters < 1_000) "${meters.coerceAtLeast(0.0).toInt()} м"
    else getString(R.string.cards_kilometers, "%.1f".format(meters / 1_000))

/** Whole minutes rounded up, at least one. */
internal fun Context.durationText(seconds: Double): String {
    // Rounds up to whole minutes, at least 1. For example, 61 s → 2 min, 0 s → 1 min, and 125 min
    // → 2 h 5 min.
    val minutes = ceil(seconds / 60).toInt().coerceAtLeast(1)
    return if (minutes < 60) getString(R.string.cards_minutes, minutes)
    else getString(R.string.cards_hours, minutes / 60, minutes % 60)
}

/** Карточки по пути: ближайшее доступное место каждой включённой категории и их настройки. */
class RoadCards(private val activity: MainActivity) {
    /**
     * The same file MainActivity reads for the controls timeout and the local-cache switch.
     */
    private val prefs = activity.getSharedPreferences("road_cards", Context.MODE_PRIVATE)
    /**
     * Places the user pinned per category; render prefers them over the nearest cached place.
     */
    private val selections = BadgeSelections()
    /**
     * Places ahead per category, merged from resolved() and from showFollowing's searches.
     */
    private val following = FollowingPlacesCache()
    /**
     * A key with a null value means the category was checked and nothing was found; a missing key
     * means it has not been checked yet. render shows different text for each.
     */
    private val results = mutableMapOf<PlaceCategory, UpcomingPlace?>()
    private val errors = mutableSetOf<PlaceCategory>()
    private var snapshot: PlaceSnapshot? = null
    /**
     * When non-blank, it replaces the computed status line.
     */
    private var objectStatus = ""
    /**
     * Last projection rendered, reused by redraws that do not come from a new fix.
     */
    private var projection: RouteProjection? = null

    private val status = TextView(activity).apply { setTextColor(Color.rgb(200, 214, 239)); textSize = 13f }
    private val cards = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * A status line with a refresh button, above one card per enabled category.
     */
    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = BadgeStyle.background(activity)
        setPadding(dp(12), dp(6), dp(12), dp(8))
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(status, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(Button(activity).apply {
                id = R.id.refresh_places; setText(R.string.cards_refresh); isAllCaps = false
                // Restarts the whole search from the car's current position.
                setOnClickListener { activity.startPlaces() }
            })
        })
        addView(cards)
    }

    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * These getters hit the preferences on every access. Defaults are all categories on, a 2000 m
     * detour, and depths of 200 km for settlements and 100 km for other places.
     */
    val poiAccess: PoiAccessSettings get() = PoiAccessSettings.from(prefs.getString("poi_access", null))
    val enabled: Set<PlaceCategory>
        get() = PlaceCategory.entries.filter { prefs.getBoolean("category_${it.name}", true) }.toSet()
    val maxDetour: Double get() = prefs.getInt("max_detour", 2_000).toDouble()
    val depths: PlaceSearchDepths
        get() = PlaceSearchDepths(
            PlaceSearchDepth.from(prefs.getInt("settlement_depth", 200), PlaceSearchDepth.KM200),
            PlaceSearchDepth.from(prefs.getInt("poi_depth", 100), PlaceSearchDepth.KM100),
        )
    val filters: PlaceFilters
        get() = PlaceFilters(
            prefs.getBoolean("branded_fuel_only", false),
            SettlementFilter.entries.firstOrNull { it.name == prefs.getString("settlement_filter", null) } ?: SettlementFilter.ANY,
        )

    private fun title(category: PlaceCategory) = activity.getString(
        when (category) {
            PlaceCategory.SETTLEMENT -> R.string.card_settlement
            PlaceCategory.FUEL -> R.string.card_fuel
            PlaceCategory.CHARGING -> R.string.card_charging
            PlaceCategory.SHOP -> R.string.card_shop
            PlaceCategory.FOOD -> R.string.card_food
        },
    )

    /** A new snapshot of loaded places: drawn on the map, its labels refreshed in the kept choices. */
    fun show(snapshot: PlaceSnapshot) {
        this.snapshot = snapshot
        // Checks of an older snapshot are not answers for this one: its categories read "checking" again.
        results.clear()
        following.refreshLabels(snapshot.places)
        selections.refreshLabels(snapshot.places)
        // After the map update, the cards are redrawn at the last known projection.
        activity.providers.map.showPlaces(snapshot.places)
        render(projection)
    }

    /** The nearest reachable place of one category, or why there is none. */
    fun resolved(category: PlaceCategory, place: UpcomingPlace?, error: Exception?) {
        // errors is updated on every call, so a later success clears that category's error.
        results[category] = place
        if (error != null) errors += category else errors -= category
        // Only a found place enters the following cache; a null result only marks the category as
        // checked.
        place?.let { following.merge(category, listOf(it)) }
    }

    /** Drops checked places that the car has passed; true when one was dropped, so the search starts again. */
    fun passed(from: RouteProjection): Boolean =
        results.entries.removeAll { (_, place) -> place != null && place.routeMeters < from.meters }

    fun objectDataStatus(text: String) {
        objectStatus = text
        // Redraws at once so the new status shows without waiting for a fix.
        render(projection)
    }

    /**
     * Keeps projection and objectStatus, so the next render still knows where the car is.
     */
    fun clear() {
        snapshot = null
        results.clear()
        errors.clear()
        selections.clear()
        following.clear()
    }

    /**
     * Time and distance are counted from the car to the place's arrival point. For a BOUNDARY
     * settlement, the distance reads as "to the entry". For example, arrivalSeconds 1800 with
     * from.seconds 600 gives 1200 s, shown as 20 min.
     */
    private fun metrics(item: UpcomingPlace, from: RouteProjection): String {
        val seconds = item.arrivalSeconds - from.seconds
        val distance = activity.distanceText(item.arrivalMeters - from.meters)
        return activity.getString(
            R.string.cards_metrics,
            if (item.settlementArrival == SettlementArrival.BOUNDARY) activity.getString(R.string.cards_to_entry, distance) else distance,
            activity.durationText(seconds),
            arrivalTimeText(seconds, ZonedDateTime.now()),
        )
    }

    /**
     * Settlement arrival kinds are checked first. Otherwise a detour under 1 m counts as on the
     * route, and fuel stations without a brand get an extra note.
     */
    private fun details(item: UpcomingPlace): String = when {
        item.settlementArrival == SettlementArrival.BOUNDARY -> activity.getString(R.string.cards_settlement_no_detour)
        item.settlementArrival == SettlementArrival.APPROXIMATE -> activity.getString(R.string.cards_entry_unknown)
        item.detourMeters < 1.0 -> activity.getString(R.string.cards_on_route)
        else -> activity.getString(R.string.cards_detour, activity.distanceText(item.detourMeters))
    } + if (item.place.category == PlaceCategory.FUEL && item.place.brand.isNullOrBlank()) {
        " · " + activity.getString(R.string.cards_brand_unknown)
    } else ""

    private fun line(text: String, size: Float, color: Int) = TextView(activity).apply {
        this.text = text; textSize = size; setTextColor(color)
    }

    /** Redraws the cards for the car's place on the route; null means no route or no position. */
    fun render(from: RouteProjection?) {
        projection = from
        cards.removeAllViews()
        val categories = enabled
        val current = snapshot
        status.text = when {
            activity.progress == null || from == null -> activity.getString(R.string.cards_select_route)
            from.offsetMeters > OFF_ROUTE_METERS -> activity.getString(R.string.cards_off_route)
            categories.isEmpty() -> activity.getString(R.string.cards_disabled)
            objectStatus.isNotBlank() -> objectStatus
            errors.isNotEmpty() && errors.size < categories.size -> activity.getString(R.string.cards_partial_error)
            current == null -> activity.getString(R.string.cards_loading)
            else -> current.status(categories).orEmpty()
        }
        if (activity.progress == null || from == null || from.offsetMeters > OFF_ROUTE_METERS) return
        // Iterating the enum entries, not the set, keeps the cards in a fixed order.
        PlaceCategory.entries.filter { it in categories }.forEach { category ->
            val item = selections.current(category, from.meters) ?: following.ahead(category, from.meters).firstOrNull()
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(0, dp(6), 0, dp(6))
                setOnClickListener { showFollowing(category) }
            }
            if (item != null) {
                card.addView(line(activity.getString(R.string.cards_name, title(category), item.place.followingListName()), 16f,
                    PlaceOriginStyle.color(item.place.id, current?.onlineIds.orEmpty())).also {
                    PlaceNameStyle.apply(it, item.place.hasEmphasizedListName)
                })
                card.addView(line(metrics(item, from), 14f, Color.WHITE))
                card.addView(line(details(item), 13f, Color.rgb(200, 214, 239)))
                if (current?.refreshing == true) card.addView(line(activity.getString(R.string.cards_data_refreshing), 12f, Color.rgb(255, 190, 110)))
            } else {
                card.addView(line(title(category), 16f, Color.WHITE))
                // The first matching reason wins, so an error outranks loading, and loading
                // outranks "checking" and "not found".
                card.addView(line(when {
                    category in errors -> activity.getString(R.string.cards_error)
                    current == null -> activity.getString(R.string.cards_loading)
                    current.refreshing && current.totalParts > 0 ->
                        activity.getString(R.string.cards_loading_remaining, current.totalParts - current.loadedParts, current.totalParts)
                    current.refreshing -> activity.getString(R.string.cards_loading)
                    category !in results -> activity.getString(R.string.cards_checking)
                    category !in current.completeCategories -> activity.getString(R.string.cards_data_incomplete)
                    else -> activity.getString(R.string.cards_not_found)
                }, 14f, Color.rgb(200, 214, 239)))
            }
            cards.addView(card)
        }
    }

    /** The following places of one category; choosing one pins it to its card and shows it on the map. */
    private fun showFollowing(category: PlaceCategory) {
        // Needs a route and a fix. The projection is taken once, so the list does not move while
        // it is open.
        val route = activity.progress ?: return
        val from = activity.origin?.let(route::project) ?: return
        val themed = BadgeStyle.themedContext(activity)
        val list = LinearLayout(themed).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
        // A scope owned by this dialog; the dismiss listener cancels it, and that stops the
        // search.
        val scope = MainScope()
        var dialog: AlertDialog? = null
        // Rebuilds the whole list from the cache each time. A trailing "checking" line shows while
        // the search runs, and "not found" shows once it has finished with no places.
        fun fill(searching: Boolean) {
            list.removeAllViews()
            val items = following.ahead(category, from.meters)
            items.forEach { item ->
                list.addView(LinearLayout(themed).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(8))
                    addView(line(item.place.followingListName(), 16f, Color.WHITE).also { PlaceNameStyle.apply(it, item.place.hasEmphasizedListName) })
                    addView(line("${metrics(item, from)} · ${details(item)}", 13f, Color.rgb(200, 214, 239)))
                    setOnClickListener {
                        // Pins the place at the current route position, then closes the list and
                        // moves the camera to it instead of the car.
                        selections.select(category, item, from.meters)
                        dialog?.dismiss()
                        activity.stopFollowing()
                        activity.providers.map.focusPlace(item.place, "${title(category)} · ${metrics(item, from)} · ${details(item)}")
                        render(projection)
                    }
                })
            }
            if (searching) list.addView(line(activity.getString(R.string.cards_checking), 14f, Color.rgb(200, 214, 239)))
            else if (items.isEmpty()) list.addView(line(activity.getString(R.string.cards_not_found), 14f, Color.rgb(200, 214, 239)))
        }
        // Cached places show immediately, before the search below returns.
        fill(true)
        dialog = BadgeStyle.show(
            BadgeStyle.dialog(activity).setTitle(title(category))
                .setView(ScrollView(themed).apply { addView(list) })
                .setNegativeButton(R.string.close, null),
        )
        dialog.setOnDismissListener { scope.cancel() }
        // Only places that pass the current filters are searched.
        val places = activity.roadPlaces.filter(filters::accepts)
        val diagnostics = activity.providers.placesDiagnostics
        scope.launch {
            try {
                // Partial results are merged and the list refilled as they arrive. The depth is
                // derived from the route length still ahead of the car.
                val found = UpcomingPlaces(activity.accessRouter(), 0L, poiAccess.enabled, diagnostics::add).following(
                    route, from, places, category, maxDetour, depths.meters(category, route.totalMeters - from.meters),
                ) { partial -> following.merge(category, partial); fill(true) }
                following.merge(category, found)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                diagnostics.add("Список следующих мест не загружен: ${error.message}")
            }
            // Runs after success and after ordinary failures, replacing the "checking" line; a
            // cancelled search never reaches it.
            fill(false)
        }
    }

    /**
     * A value not among the options gives index -1, which becomes 0. For example, a stored detour
     * of 3000 m would select 500 m.
     */
    private fun <T> spinner(context: Context, labels: List<String>, values: List<T>, selected: T) = Spinner(context).apply {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, labels)
        setSelection(values.indexOf(selected).coerceAtLeast(0))
    }

    /** Card settings, kept in the SharedPreferences "road_cards". */
    fun showSettings() {
        val themed = BadgeStyle.themedContext(activity)
        val content = LinearLayout(themed).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
        fun label(text: String) = content.addView(TextView(themed).apply { this.text = text; setPadding(0, dp(10), 0, dp(2)) })
        // One checkbox per category, kept in a map so Save can write each category's flag.
        val checks = PlaceCategory.entries.associateWith { category ->
            CheckBox(themed).apply { text = title(category); isChecked = category in enabled }.also(content::addView)
        }
        label(activity.getString(R.string.cards_detour_setting))
        val detours = listOf(500, 1_000, 2_000, 5_000, 10_000)
        val detour = spinner(themed, detours.map { activity.distanceText(it.toDouble()) }, detours, maxDetour.toInt()).also(content::addView)
        val depthLabels = PlaceSearchDepth.entries.map { it.label }
        label(activity.getString(R.string.cards_scope, "населённые пункты"))
        val settlementDepth = spinner(themed, depthLabels, PlaceSearchDepth.entries, depths.settlements).also(content::addView)
        label(activity.getString(R.string.cards_scope, "остальные места"))
        val poiDepth = spinner(themed, depthLabels, PlaceSearchDepth.entries, depths.poi).also(content::addView)
        val branded = CheckBox(themed).apply { text = "Только АЗС с брендом"; isChecked = this@RoadCards.filters.brandedFuelOnly }.also(content::addView)
        label("Населённые пункты")
        val settlementLabels = mapOf(
            SettlementFilter.ANY to "Все", SettlementFilter.CITY to "Города",
            SettlementFilter.DISTRICT_CENTER to "Районные центры", SettlementFilter.REGIONAL_CENTER to "Областные центры",
        )
        // mapOf keeps insertion order, so label positions line up with the key list used on Save.
        val settlement = spinner(themed, settlementLabels.values.toList(), settlementLabels.keys.toList(), filters.settlement).also(content::addView)
        label("Проверка подъезда")
        val access = spinner(themed, PoiAccessSettings.entries.map { it.label }, PoiAccessSettings.entries, poiAccess).also(content::addView)
        label("Масштаб панелей")
        val scale = spinner(themed, MapOverlayScale.percentages.map { "$it %" }, MapOverlayScale.percentages, MapOverlayScale.load(activity)).also(content::addView)
        label("Возврат карты к машине")
        val timeout = spinner(
            themed, MapControlsTimeout.labels, MapControlsTimeout.values,
            activity.controlsTimeout().toInt(),
        ).also(content::addView)
        BadgeStyle.show(
            BadgeStyle.dialog(activity).setTitle(R.string.cards_settings_title)
                .setView(ScrollView(themed).apply { addView(content) })
                .setNegativeButton("Отмена", null)
                .setPositiveButton(R.string.cards_save) { _, _ ->
                    prefs.edit().apply {
                        checks.forEach { (category, box) -> putBoolean("category_${category.name}", box.isChecked) }
                        putInt("max_detour", detours[detour.selectedItemPosition])
                        // Stores the depth in kilometres, which the depths getter reads back
                        // through PlaceSearchDepth.from.
                        putInt("settlement_depth", PlaceSearchDepth.entries[settlementDepth.selectedItemPosition].kilometers)
                        putInt("poi_depth", PlaceSearchDepth.entries[poiDepth.selectedItemPosition].kilometers)
                        putBoolean("branded_fuel_only", branded.isChecked)
                        putString("settlement_filter", settlementLabels.keys.toList()[settlement.selectedItemPosition].name)
                        putString("poi_access", PoiAccessSettings.entries[access.selectedItemPosition].name)
                        putInt("map_ui_percent", MapOverlayScale.percentages[scale.selectedItemPosition])
                        // Written under the "_ms" key, which MainActivity.controlsTimeout checks.
                        putInt("map_controls_timeout_ms", MapControlsTimeout.values[timeout.selectedItemPosition])
                    }.commit()
                    // After saving, the panels are rescaled and cached results and pins dropped,
                    // because old filters may have produced them. The search restarts with the new
                    // values, and the cards are redrawn.
                    activity.applyOverlayScale(MapOverlayScale.load(activity))
                    clear()
                    activity.startPlaces()
                    render(projection)
                },
        )
    }

    private companion object {
        /** Farther than this from the route the cards wait for the car to return. */
        const val OFF_ROUTE_METERS = 60.0
    }
}
