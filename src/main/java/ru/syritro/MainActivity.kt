/*
 * Runs the map screen: it builds its views in code, turns GPS fixes into route guidance and
 * speed-limit checks, and drives rerouting, the road-card search and the shared-trip badges.
 * onCreate first builds the AppContainer from the launching Intent, then the helpers, views and
 * map callbacks, and then asks for location. After that, each fix in onLocationChanged moves the
 * map, projects the position onto the active route and feeds the guidance panel, the rerouter and
 * RoadCards. routeTo fetches a route and applyRoute installs it, while stopGuidance tears it down
 * again. Camera following is shared state between stopFollowing, manualInteraction, the
 * open-dialog count and a delayed resume on the main-looper Handler.
 */
package ru.syritro

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.syritro.data.LocalFavoritesRepository
import ru.syritro.domain.AccessRoutingCache
import ru.syritro.domain.AutoRerouter
import ru.syritro.domain.Coordinate
import ru.syritro.domain.Guidance
import ru.syritro.domain.RerouteState
import ru.syritro.domain.RoadPlace
import ru.syritro.domain.Route
import ru.syritro.domain.RouteProgress
import ru.syritro.domain.SpeedRoad
import ru.syritro.domain.arrivalTimeText
import ru.syritro.domain.currentSpeedLimit
import ru.syritro.domain.distanceMeters
import ru.syritro.domain.isSpeeding
import ru.syritro.maps.AppContainer
import ru.syritro.maps.MapLoadingState
import ru.syritro.maps.ProviderConfig
import ru.syritro.trips.TripBadges
import ru.syritro.trips.TripMember
import ru.syritro.trips.TripsUi
import ru.syritro.ui.AboutSystemUi
import ru.syritro.ui.BadgeStyle
import ru.syritro.ui.FavoritesUi
import ru.syritro.ui.ManeuverDrawable
import ru.syritro.ui.MapControlsTimeout
import ru.syritro.ui.MapDialogHost
import ru.syritro.ui.MapOverlayScale
import ru.syritro.ui.OfflinePackagesUi

/** Экран карты: маршрут, ведение, карточки по пути, избранное и совместная поездка. */
class MainActivity : Activity(), MapDialogHost, LocationListener {
    /**
     * Assigned first in onCreate, because almost every later step and RoadCards reach the map,
     * routing and diagnostics through it.
     */
    internal lateinit var providers: AppContainer
    internal lateinit var roadCards: RoadCards
    /**
     * Reset to empty by stopGuidance; RoadCards filters it when it builds the list of following
     * places.
     */
    internal var roadPlaces: List<RoadPlace> = emptyList()
    /** Last GPS position. */
    internal var origin: Coordinate? = null
    /**
     * Cleared by startPlaces and handed to RoadCards.objectDataStatus, where a non-blank value
     * takes over the cards' status line.
     */
    internal var objectStatusText = ""
    /**
     * Non-null only while a route is guided: applyRoute sets it and stopGuidance clears it.
     * RoadCards.render and showFollowing check it before drawing anything route-related.
     */
    internal var progress: RouteProgress? = null

    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the others, and
     * Dispatchers.Main lets every launched block touch views directly. onDestroy cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the three delayed Runnables below; onDestroy removes everything still pending on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var overlayScale: MapOverlayScale
    private lateinit var favorites: LocalFavoritesRepository
    private lateinit var favoritesUi: FavoritesUi
    private lateinit var tripsUi: TripsUi
    private lateinit var rerouter: AutoRerouter
    /**
     * Created lazily by accessRouter() and then reused.
     */
    private var accessRouting: AccessRoutingCache? = null
    private val tripBadges = TripBadges()
    private var tripMembers: List<TripMember> = emptyList()

    private var guidance: Guidance? = null
    private var destination: Coordinate? = null
    /**
     * Null means no search has run for the current route, and onLocationChanged uses that to start
     * the first search once a fix arrives.
     */
    private var placesJob: Job? = null
    /**
     * Route distance at which the last road-card search began, used for the 10 km restart rule.
     */
    private var searchFromMeters = 0.0
    private var lastFix: Location? = null
    /**
     * While true, each fix also moves the camera to the car.
     */
    private var following = true
    /**
     * Number of map dialogs currently open. Following resumes only when this count returns to
     * zero.
     */
    private var openDialogs = 0
    private var speedRoads: List<SpeedRoad> = emptyList()
    /**
     * Position of the last successful speed-limit lookup; null until one succeeds.
     */
    private var speedArea: Coordinate? = null
    private var speedJob: Job? = null

    private lateinit var mapStatus: TextView
    private lateinit var retry: Button
    private lateinit var routeStatus: TextView
    private lateinit var guidancePanel: LinearLayout
    private lateinit var maneuver: ImageView
    private lateinit var guidanceText: TextView
    private lateinit var remainingText: TextView
    private lateinit var speedSign: TextView
    private lateinit var tripStatus: TextView
    private lateinit var badgeList: LinearLayout

    /**
     * Posted with the controls timeout after a manual map interaction, and cancelled by
     * stopFollowing and followCar.
     */
    private val resumeFollowing = Runnable { followCar() }
    /**
     * Both loading timers are posted by showLoading on LOADING and cleared on every state change,
     * so they fire only while loading is still under way.
     */
    private val loadingSlow = Runnable { mapStatus.setText(R.string.map_loading_slow) }
    private val loadingTimeout = Runnable {
        mapStatus.setText(R.string.map_loading_timeout)
        retry.visibility = View.VISIBLE
    }

    /**
     * The order matters here. buildScreen reads providers.map.view and roadCards.view, so both
     * must exist before setContentView. openTripLink needs tripsUi, so it comes last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launching Intent may point the services elsewhere, e.g. at a local test server.
        val defaults = ProviderConfig()
        providers = AppContainer(
            this,
            ProviderConfig(
                intent.getStringExtra("style_url") ?: defaults.styleUrl,
                intent.getStringExtra("routing_url") ?: defaults.routingUrl,
                intent.getStringExtra("places_url") ?: defaults.placesUrl,
            ),
        )
        favorites = LocalFavoritesRepository(this)
        roadCards = RoadCards(this)
        // Routes from the rerouter go through applyRoute with fitCamera false, so a reroute leaves
        // the camera where it is; its state changes drive routeStatus.
        rerouter = AutoRerouter(providers.routing, scope, { route -> applyRoute(route, false) }, ::showRerouteState)
        favoritesUi = FavoritesUi(
            this,
            favorites,
            onChanged = ::showFavorites,
            onRoute = ::routeTo,
            onFocus = { place -> stopFollowing(); providers.map.focusFavorite(place) },
            currentPosition = { origin },
        )
        // Must run before map.initialize, which receives the callbacks that update the views built
        // here.
        setContentView(buildScreen())
        providers.map.initialize(
            savedInstanceState,
            ::showLoading,
            ::chooseAction,
            { favoritesUi.showPlace(it) },
            ::manualInteraction,
        )
        tripsUi = TripsUi(
            this,
            scope,
            destination = { destination },
            accept = ::routeTo,
            update = { members ->
                tripMembers = members
                providers.map.showTripMembers(members)
                showTripBadges()
            },
            onStatus = { show(tripStatus, it) },
            onSelfColor = { providers.map.setVehicleColor(it) },
        )
        showFavorites()
        // With no projection, render shows the "select a route" status.
        roadCards.render(null)
        // If permission is already granted, updates start at once. Otherwise the answer arrives in
        // onRequestPermissionsResult under request code 130.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocation()
        } else {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 130)
        }
        // Handles a trip link the Activity was launched with; links arriving later come through
        // onNewIntent.
        openTripLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored Intent, so later calls to getIntent see the newest one.
        setIntent(intent)
        openTripLink(intent)
    }

    private fun openTripLink(intent: Intent?) {
        // Only a data URI with scheme "poputi" and host "trip" is handled. Any other Intent is
        // ignored, and the whole URI string goes to tripsUi.
        val link = intent?.data?.takeIf { it.scheme == "poputi" && it.host == "trip" } ?: return
        tripsUi.open(link.toString())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults follows the order of the requested array, so its first entry is the
        // fine-location grant.
        if (requestCode == 130 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startLocation()
    }

    /**
     * Asks the GPS provider for a fix every 1000 ms with no minimum distance, delivered to
     * onLocationChanged. If permission is missing, the SecurityException is swallowed and no
     * updates start.
     */
    private fun startLocation() {
        try {
            (getSystemService(LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, this)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(14) = 38.5 → 38.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Starts hidden; show() makes it visible only when it gets non-blank text.
     */
    private fun panelText(size: Float = 15f) = TextView(this).apply {
        setTextColor(Color.WHITE); textSize = size
        background = BadgeStyle.background(this@MainActivity)
        setPadding(dp(14), dp(8), dp(14), dp(8))
        visibility = View.GONE
    }

    private fun iconButton(icon: Int, label: String, click: () -> Unit) = ImageButton(this).apply {
        setImageResource(icon); contentDescription = label
        background = BadgeStyle.background(this@MainActivity)
        setOnClickListener { click() }
    }

    private fun textButton(text: String, label: Int, click: () -> Unit) = Button(this).apply {
        setText(text); isAllCaps = false; textSize = 18f; setTextColor(Color.WHITE)
        contentDescription = getString(label)
        background = BadgeStyle.background(this@MainActivity)
        setOnClickListener { click() }
    }

    /**
     * Adds the view with a 4 dp margin on every side.
     */
    private fun LinearLayout.item(view: View, width: Int = WRAP_CONTENT, height: Int = WRAP_CONTENT) =
        addView(view, LinearLayout.LayoutParams(width, height).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) })

    /**
     * Assigns every lateinit view used elsewhere. The result stacks the map view under
     * overlayScale, and overlayScale holds a FrameLayout with the top column pinned up and the
     * bottom column pinned down.
     */
    private fun buildScreen(): View {
        mapStatus = panelText()
        retry = Button(this).apply {
            setText(R.string.map_retry); isAllCaps = false; visibility = View.GONE
            setOnClickListener { providers.map.retryLoading() }
        }
        routeStatus = panelText()
        tripStatus = panelText(14f)
        maneuver = ImageView(this)
        guidanceText = TextView(this).apply { setTextColor(Color.WHITE); textSize = 17f }
        remainingText = TextView(this).apply { setTextColor(Color.rgb(200, 214, 239)); textSize = 14f }
        guidancePanel = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE
            background = BadgeStyle.background(this@MainActivity); setPadding(dp(12), dp(8), dp(8), dp(8))
            addView(maneuver, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(8), 0)
                addView(guidanceText); addView(remainingText)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // The close button ends guidance through stopGuidance.
            addView(iconButton(R.drawable.ic_close, getString(R.string.stop_guidance), ::stopGuidance), LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        speedSign = TextView(this).apply {
            gravity = Gravity.CENTER; textSize = 20f; setTypeface(null, android.graphics.Typeface.BOLD)
            visibility = View.GONE
        }
        badgeList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(8), dp(8), 0)
            item(guidancePanel, MATCH_PARENT)
            item(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(mapStatus); addView(retry)
            })
            // speedSign is a fixed 56 × 56 dp circle; badgeList is refilled by showTripBadges.
            item(routeStatus); item(tripStatus); item(speedSign, dp(56), dp(56)); item(badgeList)
        }
        // Zooming is looking around: following pauses for the map-controls timeout.
        val side = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            item(textButton("+", R.string.zoom_in) { providers.map.zoomBy(1.0); manualInteraction(false) }, dp(52), dp(52))
            item(textButton("−", R.string.zoom_out) { providers.map.zoomBy(-1.0); manualInteraction(false) }, dp(52), dp(52))
            item(textButton("◎", R.string.my_location, ::followCar), dp(52), dp(52))
        }
        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(8), 0, dp(8), dp(8))
            // Gravity END puts the zoom column at the right edge, above the road cards.
            addView(side, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.END })
            item(roadCards.view, MATCH_PARENT)
            item(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                item(iconButton(R.drawable.ic_favorites, getString(R.string.favorites)) { favoritesUi.showList() }, dp(52), dp(52))
                item(Button(context).apply {
                    setText(R.string.shared_trip); isAllCaps = false; setTextColor(Color.WHITE)
                    background = BadgeStyle.background(this@MainActivity)
                    setOnClickListener { tripsUi.open() }
                })
                item(iconButton(R.drawable.ic_settings, "Настройки", ::showSettings), dp(52), dp(52))
            })
        }
        val panel = FrameLayout(this).apply {
            addView(top, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
            addView(bottom, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        }
        // The map keeps the car between the top panel and the cards; the zoom buttons float over it.
        panel.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            providers.map.setOverlayInsets((top.height * overlayScale.factor).toInt(), ((bottom.height - side.height) * overlayScale.factor).toInt())
        }
        // Must be assigned before the first layout pass, because the listener above reads its
        // factor.
        overlayScale = MapOverlayScale(this).apply { addView(panel) }
        return FrameLayout(this).apply {
            addView(providers.map.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(overlayScale, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }

    /**
     * A blank string hides the view, so callers clear a panel by passing "".
     */
    private fun show(view: TextView, text: String) {
        view.text = text
        view.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Both pending timers are cancelled first, so a READY that arrives after 10 s is not later
     * overwritten by the slow or timeout text. LOADING posts the "slow" text at 10 s and the
     * timeout text plus the retry button at 30 s.
     */
    private fun showLoading(state: MapLoadingState) {
        handler.removeCallbacks(loadingSlow)
        handler.removeCallbacks(loadingTimeout)
        // ERROR shows retry at once; the LOADING timeout can show it later.
        retry.visibility = if (state == MapLoadingState.ERROR) View.VISIBLE else View.GONE
        when (state) {
            MapLoadingState.LOADING -> {
                show(mapStatus, getString(R.string.map_loading))
                handler.postDelayed(loadingSlow, 10_000)
                handler.postDelayed(loadingTimeout, 30_000)
            }
            MapLoadingState.READY -> show(mapStatus, "")
            MapLoadingState.ERROR -> show(mapStatus, getString(R.string.map_load_error))
        }
    }

    /**
     * Each key counts only if it is stored; otherwise null goes to resolve, so the -1 defaults
     * never reach it. RoadCards.showSettings writes the "_ms" key.
     */
    internal fun controlsTimeout(): Long {
        val prefs = getSharedPreferences("road_cards", MODE_PRIVATE)
        return MapControlsTimeout.resolve(
            prefs.getInt("map_controls_timeout_ms", -1).takeIf { prefs.contains("map_controls_timeout_ms") },
            prefs.getInt("map_controls_timeout", -1).takeIf { prefs.contains("map_controls_timeout") },
        ).toLong()
    }

    /**
     * Also drops a pending resume, so an older timer cannot take the camera back.
     */
    internal fun stopFollowing() {
        following = false
        handler.removeCallbacks(resumeFollowing)
    }

    /** «Моё местоположение»: the camera follows the car again at once. */
    private fun followCar() {
        handler.removeCallbacks(resumeFollowing)
        following = true
        // Without a fix yet, only the flag is set, and the next onLocationChanged moves the
        // camera.
        origin?.let { providers.map.showPosition(it, true, lastFix?.takeIf(Location::hasBearing)?.bearing?.toDouble()) }
    }

    /**
     * While a gesture is active, following just pauses. When it ends, a resume is scheduled,
     * unless a dialog is open; onMapDialogClosed schedules it in that case. stopFollowing removes
     * any earlier resume, so only one is ever pending.
     */
    private fun manualInteraction(active: Boolean) {
        stopFollowing()
        if (!active && openDialogs == 0) handler.postDelayed(resumeFollowing, controlsTimeout())
    }

    override fun onMapDialogOpened() {
        // Following stays off for as long as any map dialog is open.
        openDialogs++
        stopFollowing()
    }

    override fun onMapDialogClosed() {
        // The clamp keeps an unmatched close from driving the count below zero and blocking later
        // resumes.
        openDialogs = (openDialogs - 1).coerceAtLeast(0)
        if (openDialogs == 0) handler.postDelayed(resumeFollowing, controlsTimeout())
    }

    /**
     * origin and lastFix are updated first, because showGuidance, followCar and the speed lookup
     * read them.
     */
    override fun onLocationChanged(location: Location) {
        val position = Coordinate(location.latitude, location.longitude)
        origin = position
        lastFix = location
        val bearing = location.takeIf(Location::hasBearing)?.bearing?.toDouble()
        providers.map.showPosition(position, following, bearing)
        // Guidance, rerouting and card checks run only while a route is active; the speed sign and
        // trip badges update on every fix.
        progress?.let { route ->
            val projection = route.project(position)
            showGuidance(position)
            // Accuracy is NaN when the fix has none. The fix age is converted from nanoseconds to
            // ms; for example, 2_500_000_000 ns gives 2500 ms. The last argument is wall-clock
            // time.
            rerouter.location(
                position,
                projection.offsetMeters,
                if (location.hasAccuracy()) location.accuracy.toDouble() else Double.NaN,
                (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000,
                System.currentTimeMillis(),
            )
            // passed runs before render, so places the car has gone by are already removed when
            // the cards are redrawn.
            val passed = roadCards.passed(projection)
            roadCards.render(projection)
            // The first fix on a route, every 10 km along it and a passed card place start a new search.
            if (placesJob == null || passed || projection.meters - searchFromMeters > 10_000) startPlaces()
        }
        showSpeedLimit(position, location)
        showTripBadges()
    }

    /**
     * No new lookup starts while one is running. After a lookup, the nested call runs inside the
     * still-active job, so it only redraws with the newest fix and cannot start another lookup. On
     * failure, speedArea is left unchanged, so a later fix tries again.
     */
    private fun showSpeedLimit(position: Coordinate, location: Location) {
        // An answer covers 800 m around the point it was asked for, so a new one is asked 400 m on.
        if (speedJob?.isActive != true && speedArea.let { it == null || it.distanceMeters(position) > 400 }) {
            speedJob = scope.launch {
                try {
                    speedRoads = providers.speedLimits.roadsAround(position)
                    speedArea = position
                    lastFix?.let { showSpeedLimit(Coordinate(it.latitude, it.longitude), it) }
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so scope.cancel() in onDestroy still stops the
                    // lookup.
                    throw cancelled
                } catch (_: Exception) {
                }
            }
        }
        val bearing = location.takeIf(Location::hasBearing)?.bearing?.toDouble()
        val limit = currentSpeedLimit(speedRoads, position, bearing)
        // Speed in m/s times 3.6 gives km/h; for example, 25 m/s gives 90 km/h. The allowance and
        // the limit decide the speeding flag in isSpeeding.
        val speeding = isSpeeding(location.takeIf(Location::hasSpeed)?.speed?.times(3.6), limit, SPEED_ALLOWANCE_KMH)
        speedSign.visibility = if (limit == null) View.GONE else View.VISIBLE
        speedSign.text = limit?.toString().orEmpty()
        speedSign.setTextColor(if (speeding) Color.WHITE else Color.BLACK)
        speedSign.contentDescription = if (speeding) "Превышение скорости" else "Ограничение скорости"
        // Red fill with white text while speeding, otherwise a white fill with black text; both
        // have a 5 dp red ring.
        speedSign.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (speeding) Color.rgb(214, 40, 40) else Color.WHITE)
            setStroke(dp(5), Color.rgb(214, 40, 40))
        }
    }

    /**
     * All badge views are rebuilt on every call. The projection is null when there is no route or
     * no fix, and speed is passed in m/s, unconverted.
     */
    private fun showTripBadges() {
        val route = progress
        val fix = lastFix
        val badges = tripBadges.calculate(
            tripMembers,
            route,
            origin?.let { route?.project(it) },
            System.currentTimeMillis(),
            fix?.takeIf(Location::hasSpeed)?.speed?.toDouble(),
            fix?.takeIf(Location::hasBearing)?.bearing?.toDouble(),
        )
        badgeList.removeAllViews()
        badges.forEach { badge ->
            badgeList.addView(panelText(14f).apply {
                text = "● ${badge.member.name} · ${badge.value()}"
                setTextColor(badge.member.color)
                visibility = View.VISIBLE
                // Tapping a badge stops following so the camera can stay on that member.
                setOnClickListener { stopFollowing(); providers.map.focusTripMember(badge.member) }
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(4) })
        }
    }

    /** A long press on the map: route to the point, or keep it among the favourites. */
    private fun chooseAction(point: Coordinate) {
        // Item 0 routes to the point; item 1 opens the favourites editor for a new place at that
        // point.
        BadgeStyle.show(
            BadgeStyle.dialog(this)
                .setItems(arrayOf("Маршрут", "Сохранить место")) { _, which ->
                    if (which == 0) routeTo(point) else favoritesUi.edit(null, point)
                }
                .setNegativeButton("Отмена", null),
        )
    }

    /**
     * Needs a fix as the start. destination and the rerouter change only after the route request
     * succeeds, so a failed request leaves the current guidance as it was.
     */
    private fun routeTo(point: Coordinate) {
        val from = origin ?: run {
            Toast.makeText(this, "Дождитесь определения позиции", Toast.LENGTH_SHORT).show()
            return
        }
        scope.launch {
            try {
                val route = providers.routing.route(from, point)
                destination = point
                rerouter.start(point)
                applyRoute(route, true)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                Toast.makeText(this@MainActivity, "Не удалось построить маршрут: ${error.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Shared by routeTo (fitCamera true) and the rerouter (false). It replaces progress and
     * guidance, drops the old road-card state and restarts the search from the new route.
     */
    private fun applyRoute(route: Route, fitCamera: Boolean) {
        progress = RouteProgress(route)
        guidance = Guidance(route)
        providers.map.showRoute(route, fitCamera)
        destination?.let(providers.map::showDestination)
        guidancePanel.visibility = View.VISIBLE
        roadCards.clear()
        showGuidance(origin)
        startPlaces()
        showTripBadges()
    }

    private fun showGuidance(position: Coordinate?) {
        val route = progress ?: return
        // Without a position, the route start is used, so the full distance and time are shown.
        val projection = position?.let(route::project) ?: route.at(0.0)
        // The text falls back to the default when there is no position or update returns null.
        val hint = position?.let { guidance?.update(it) }
        guidanceText.text = hint ?: "Следуйте по маршруту"
        maneuver.setImageDrawable(guidance?.currentHint?.let { ManeuverDrawable(it.symbol) })
        // For example, 3600 s at the route end minus 900 s at the car's projection leaves 2700 s
        // until arrival.
        val remainingSeconds = route.at(route.totalMeters).seconds - projection.seconds
        remainingText.text = "Осталось ${distanceText(route.totalMeters - projection.meters)} · " +
            "прибытие ${arrivalTimeText(remainingSeconds, ZonedDateTime.now())}"
    }

    private fun showRerouteState(state: RerouteState) {
        show(routeStatus, when (state) {
            RerouteState.CALCULATING -> getString(R.string.route_recalculating)
            RerouteState.FAILED -> getString(R.string.route_recalculate_failed)
            RerouteState.IDLE -> ""
        })
    }

    /**
     * Cancels the place search before clearing state, so no late result can write into a route
     * that is gone. render(null) then brings back the "select a route" status.
     */
    private fun stopGuidance() {
        providers.map.clearRoute()
        rerouter.stop()
        placesJob?.cancel()
        placesJob = null
        progress = null
        guidance = null
        destination = null
        roadPlaces = emptyList()
        guidancePanel.visibility = View.GONE
        roadCards.clear()
        roadCards.render(null)
        showTripBadges()
    }

    /**
     * Creates the cache once, but copies the interval from the current settings on every call, so
     * a settings change applies to the next search.
     */
    internal fun accessRouter(): AccessRoutingCache =
        (accessRouting ?: AccessRoutingCache(providers.routing).also { accessRouting = it })
            .apply { intervalMillis = roadCards.poiAccess.intervalMillis }

    /** (Re)starts the road-card search from the current position; needs a route and a fix. */
    internal fun startPlaces() {
        // The old search is cancelled before the early returns, so a call without a route or a fix
        // still stops it.
        placesJob?.cancel()
        placesJob = null
        val route = progress ?: return
        val from = origin?.let(route::project) ?: return
        // Remembered for the 10 km restart check in onLocationChanged.
        searchFromMeters = from.meters
        objectStatusText = ""
        roadCards.objectDataStatus(objectStatusText)
        providers.placesDiagnostics.clear()
        // The getters on roadCards read the preferences now, so each search uses the settings
        // current at its start.
        placesJob = scope.launch {
            refreshPlacesTask(
                providers.placesDiagnostics,
                route,
                from,
                roadCards.depths,
                roadCards.enabled,
                roadCards.maxDetour,
                roadCards.filters,
            )
        }
    }

    private fun showFavorites() {
        // If reading the favourites fails, the map shows none instead of the error propagating.
        providers.map.showFavorites(runCatching { favorites.all() }.getOrDefault(emptyList()))
    }

    internal fun applyOverlayScale(percent: Int) {
        overlayScale.percent = percent
    }

    /** The settings entry: card settings, offline data, diagnostics, local cache and about. */
    private fun showSettings() {
        // dialog is assigned only at the end; the entry lambdas read it on click, by which time it
        // is set, and close it before running their action.
        val themed = BadgeStyle.themedContext(this)
        var dialog: AlertDialog? = null
        val prefs = getSharedPreferences("road_cards", MODE_PRIVATE)
        val content = LinearLayout(themed).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
        fun entry(text: String, action: () -> Unit) = content.addView(Button(themed).apply {
            setText(text); isAllCaps = false
            setOnClickListener { dialog?.dismiss(); action() }
        })
        entry(getString(R.string.cards_settings)) { roadCards.showSettings() }
        entry("Офлайн-данные") { OfflinePackagesUi.show(this, providers.offlinePackages, scope) { startPlaces() } }
        entry(getString(R.string.places_diagnostics)) {
            BadgeStyle.show(
                BadgeStyle.dialog(this).setTitle(R.string.places_diagnostics)
                    .setView(ScrollView(themed).apply {
                        addView(TextView(themed).apply {
                            text = providers.placesDiagnostics.snapshot(); setTextIsSelectable(true)
                            setPadding(dp(16), dp(8), dp(16), dp(8))
                        })
                    })
                    .setPositiveButton(R.string.close, null),
            )
        }
        content.addView(Switch(themed).apply {
            setText(R.string.use_local_cache)
            isChecked = prefs.getBoolean("use_local_cache", true)
            minimumHeight = dp(48)
            // A change is stored immediately and restarts the search, without closing the settings
            // dialog.
            setOnCheckedChangeListener { _, value ->
                prefs.edit().putBoolean("use_local_cache", value).apply()
                startPlaces()
            }
        })
        entry(getString(R.string.clear_local_cache)) {
            // Runs on the main scope; a failure becomes a toast, while cancellation is rethrown.
            scope.launch {
                val message = try {
                    providers.clearPlaceCache()
                    R.string.local_cache_cleared
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    R.string.local_cache_clear_failed
                }
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
            }
        }
        entry(getString(R.string.about_system)) { AboutSystemUi.show(this) }
        dialog = BadgeStyle.show(
            BadgeStyle.dialog(this).setView(ScrollView(themed).apply { addView(content) })
                .setPositiveButton(R.string.close, null),
        )
    }

    override fun onStart() {
        super.onStart()
        providers.map.onStart()
    }

    override fun onResume() {
        super.onResume()
        providers.map.onResume()
    }

    /**
     * In pause and stop, the map is told before super, the reverse of start and resume.
     */
    override fun onPause() {
        providers.map.onPause()
        super.onPause()
    }

    override fun onStop() {
        providers.map.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        providers.map.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        providers.map.onLowMemory()
    }

    override fun onDestroy() {
        // Timers, location updates and coroutines are stopped before the map is destroyed and the
        // providers closed, so none of them resumes against released objects.
        handler.removeCallbacksAndMessages(null)
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        scope.cancel()
        providers.map.onDestroy()
        providers.close()
        super.onDestroy()
    }

    private companion object {
        /**
         * Km/h over the limit that isSpeeding receives as its tolerance.
         */
        const val SPEED_ALLOWANCE_KMH = 10
    }
}
