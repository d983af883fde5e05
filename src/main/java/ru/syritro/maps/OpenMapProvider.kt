/*
 * Shows a MapLibre map and draws on it the vehicle arrow, a route line with a darker border, a
 * destination marker, road places, favorites and trip members. Every show or set call first stores
 * its data in a field and then draws it, but only once the map object exists and styleReady is
 * true. Each time a style finishes loading, retryLoading's callback rebuilds every drawing from
 * those stored fields. initialize must run before anything appears, because it creates the
 * MapView, obtains the map and starts the first style load. The host forwards its lifecycle calls,
 * which go straight to the MapView, and gets loading state and user gestures back through
 * callbacks.
 */
package ru.syritro.maps

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent

import okhttp3.OkHttpClient

import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.Icon
import org.maplibre.android.annotations.IconFactory
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.module.http.HttpRequestUtil
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point

import ru.syritro.R
import ru.syritro.domain.Coordinate
import ru.syritro.domain.FavoritePlace
import ru.syritro.domain.PlaceCategory
import ru.syritro.domain.RoadPlace
import ru.syritro.domain.Route
import ru.syritro.trips.TripMember
import ru.syritro.ui.BadgeStyle

/**
 * styleUrl is loaded again on every retryLoading call, including the first load started from
 * initialize.
 */
class OpenMapProvider(
    activity: Activity,
    private val styleUrl: String,
) : MapProvider {

    /**
     * This block runs before the view property below is created, so MapLibre is set up before the
     * MapView is built.
     */
    init {
        MapLibre.getInstance(activity)
        // Общий OkHttpClient для MapLibre: каждому запросу добавляется свой User-Agent
        HttpRequestUtil.setOkHttpClient(
            OkHttpClient.Builder()
                .addInterceptor { chain ->
                    chain.proceed(
                        chain.request().newBuilder()
                            .header("User-Agent", "NavigatorAndroid/0.1 (ru.syritro)")
                            .build(),
                    )
                }
                .build(),
        )
    }

    /**
     * Starts as a no-op so that touches arriving before initialize do nothing.
     */
    private var mapInteraction: (Boolean) -> Unit = {}

    private var loadingChanged: (MapLoadingState) -> Unit = {}

    /**
     * Touch and scroll events are only observed, never consumed: each branch still passes the
     * event to the MapView so panning and zooming keep working.
     */
    override val view = object : MapView(activity) {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> mapInteraction(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mapInteraction(false)
            }
            return super.dispatchTouchEvent(event)
        }

        override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
            // Wheel scrolling has no down/up pair, so it only sends false and never true.
            if (event.actionMasked == MotionEvent.ACTION_SCROLL) mapInteraction(false)
            return super.dispatchGenericMotionEvent(event)
        }
    }
    private var map: MapLibreMap? = null
    /**
     * Gate for every draw method; it is false between a setStyle call and that style's load
     * callback.
     */
    private var styleReady = false
    /**
     * Last state sent out, so updateLoading can drop repeats.
     */
    private var loadingState: MapLoadingState = MapLoadingState.LOADING
    private var destinationMarker: Marker? = null
    private var routeLine: Polyline? = null
    private var routeBorder: Polyline? = null
    /**
     * The latest* fields hold the data last given to the show methods, so the style callback can
     * redraw it on a fresh style.
     */
    private var latestRoute: Route? = null
    private var latestDestination: Coordinate? = null
    private var latestPosition: Coordinate? = null
    private var latestPlaces: List<RoadPlace> = emptyList()
    private var latestFavorites: List<FavoritePlace> = emptyList()
    private var vehicleColor = Color.rgb(49, 146, 255)
    private var latestBearing = 0.0
    /**
     * Remembers a follow request that arrived before the style was ready; requests are OR-ed, so
     * any single true survives until the style loads.
     */
    private var pendingFollow = false
    private var overlayTop = 0
    private var overlayBottom = 0
    private val placeMarkers = mutableListOf<Marker>()
    // Иконки мест строим один раз на категорию, не на каждый маркер
    private val placeIcons = mutableMapOf<PlaceCategory, Icon>()
    /**
     * Maps each favorite marker back to its place so the marker click listener can report which
     * favorite was tapped.
     */
    private val favoriteMarkers = mutableMapOf<Marker, FavoritePlace>()
    private var favoriteIcon: Icon? = null
    private var routeColor = Color.rgb(105, 245, 58)

    /**
     * null means the default blue. If a style is loaded, adding the image again under the same
     * name replaces the arrow bitmap. Otherwise the next style load picks up vehicleColor through
     * carArrow.
     */
    override fun setVehicleColor(color: Int?) {
        val selected = color ?: Color.rgb(49, 146, 255)
        if (selected == vehicleColor) return
        vehicleColor = selected
        map?.style?.addImage("car-arrow", carArrow())
    }

    private val tripMarkers = mutableListOf<Marker>()
    /**
     * Keyed by member id plus staleness, for example "7:true", so fresh and stale looks of one
     * member are cached apart.
     */
    private val tripIcons = mutableMapOf<String, Icon>()
    private var tripMembers: List<TripMember> = emptyList()

    override fun showTripMembers(members: List<TripMember>) {
        tripMembers = members
        drawTripMembers()
    }

    /**
     * A member without a position is ignored; otherwise the camera flies there at zoom 13.
     */
    override fun focusTripMember(member: TripMember) {
        val pos = member.position ?: return
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(pos.toLatLng(), 13.0))
    }

    // Маркер участника: его цвет, инициалы и белая обводка; устаревшие позиции полупрозрачные
    private fun drawTripMembers() {
        // All trip markers are removed and rebuilt on each call, so markers of members who stopped
        // sharing disappear.
        val map = map ?: return
        if (!styleReady) return
        tripMarkers.forEach { map.removeMarker(it) }
        tripMarkers.clear()
        val visible = tripMembers.filter { it.sharing && it.position != null }
        visible.forEach { member ->
            val scale = view.resources.displayMetrics.density
            // The bitmap is 44 dp square and the canvas is scaled by density, so the drawing below
            // uses dp units; at density 2 the bitmap is 88 px.
            val size = (44 * scale).toInt()
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.scale(scale, scale)
            // A position is stale when its timestamp is more than 30 s old; one reported 31 000 ms
            // ago gets the faded alphas below.
            val stale = System.currentTimeMillis() - member.at > 30_000
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.WHITE
            paint.alpha = if (stale) 130 else 255
            canvas.drawCircle(22f, 22f, 21f, paint)
            paint.color = member.color
            paint.alpha = if (stale) 110 else 255
            canvas.drawCircle(22f, 22f, 18f, paint)
            paint.color = Color.BLACK
            paint.alpha = 255
            paint.textSize = 16f
            paint.textAlign = Paint.Align.CENTER
            paint.typeface = Typeface.DEFAULT_BOLD
            // Draws up to the first two characters of the name, upper-cased, centred near the
            // middle of the circle.
            canvas.drawText(member.name.take(2).uppercase(), 22f, 28f, paint)
            val iconKey = member.id + ":" + stale
            // The bitmap just drawn becomes an icon only when the key is new; otherwise the cached
            // icon for that id and staleness is used.
            val icon = tripIcons.getOrPut(iconKey) { IconFactory.getInstance(view.context).fromBitmap(bmp) }
            tripMarkers += map.addMarker(
                MarkerOptions()
                    .position(member.position!!.toLatLng())
                    .icon(icon)
                    .title(member.name)
                    .snippet(member.label()),
            )
        }
        // Drops cached icons whose id, the part before ':', no longer belongs to any member in the
        // list.
        val ids = tripMembers.map { it.id }.toSet()
        tripIcons.keys.removeAll { it.substringBefore(':') !in ids }
    }

    private fun Coordinate.toLatLng() = LatLng(latitude, longitude)

    override fun initialize(
        savedState: Bundle?,
        onLoadingChanged: (MapLoadingState) -> Unit,
        onDestinationSelected: (Coordinate) -> Unit,
        onFavoriteSelected: (FavoritePlace) -> Unit,
        onManualInteraction: (Boolean) -> Unit,
    ) {
        // Callbacks are stored first because view.onCreate and the listeners below may report
        // events at once.
        loadingChanged = onLoadingChanged
        mapInteraction = onManualInteraction
        view.onCreate(savedState)

        view.addOnDidFailLoadingMapListener {
            updateLoading(MapLoadingState.ERROR)
        }
        // Карта готова, когда стиль загружен и кадр отрисован полностью
        view.addOnDidFinishRenderingFrameListener { fully, _, _ ->
            if (fully && styleReady) updateLoading(MapLoadingState.READY)
        }

        // Calls the callback directly, because loadingState already starts as LOADING and
        // updateLoading would drop it.
        loadingChanged(MapLoadingState.LOADING)

        // Runs once the map object exists: insets set before this point are applied now, and the
        // camera starts at a fixed point at zoom 10.
        view.getMapAsync { ready ->
            map = ready
            ready.setInfoWindowAdapter { marker ->
                BadgeStyle.callout(view.context, marker.title, marker.snippet)
            }
            applyOverlayInsets()
            ready.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(55.751244, 37.618423), 10.0))

            // Returning true marks the long press as handled after the destination callback runs.
            ready.addOnMapLongClickListener { point ->
                onDestinationSelected(Coordinate(point.latitude, point.longitude))
                true
            }
            // Only favorite markers are handled here; for any other marker false leaves the tap to
            // the map's default handling.
            ready.setOnMarkerClickListener { marker ->
                favoriteMarkers[marker]?.let {
                    onFavoriteSelected(it)
                    true
                } ?: false
            }
            // Starts the first style load; before getMapAsync completes, retryLoading would return
            // without doing anything.
            retryLoading()
        }
    }

    private fun updateLoading(state: MapLoadingState) {
        if (loadingState == state) return
        loadingState = state
        Log.d("PoputiMap", "Map loading: $state")
        loadingChanged(state)
    }

    /**
     * No-op until the map exists. Setting loadingState and calling the callback directly makes
     * LOADING go out even if it was already current, so a later READY or ERROR is reported again.
     */
    override fun retryLoading() {
        val map = map ?: return
        styleReady = false
        loadingState = MapLoadingState.LOADING
        loadingChanged(MapLoadingState.LOADING)
        // styleReady is set before the redraw calls below, since each draw method returns early
        // while it is false.
        map.setStyle(styleUrl) { style ->
            styleReady = true
            // Old place and favorite markers are removed here so the redraw below starts with no
            // markers left from the earlier style.
            placeMarkers.forEach(map::removeMarker)
            placeMarkers.clear()
            favoriteMarkers.keys.forEach(map::removeMarker)
            favoriteMarkers.clear()
            // A new style has no custom image, source or layer, so the arrow bitmap, the
            // car-position source and its rotating symbol layer are added on every load.
            style.addImage("car-arrow", carArrow())
            style.addSource(GeoJsonSource("car-position"))
            style.addLayer(
                SymbolLayer("car-position", "car-position").withProperties(
                    PropertyFactory.iconImage("car-arrow"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAnchor("center"),
                    PropertyFactory.iconRotationAlignment("map"),
                ),
            )
            destinationMarker?.let(map::removeMarker)
            destinationMarker = null
            routeLine?.let { map.removePolyline(it) }
            routeLine = null
            routeBorder?.let { map.removePolyline(it) }
            routeBorder = null
            // Новый стиль стартует пустым: восстанавливаем позицию, цель, маршрут и маркеры.
            latestPosition?.let { showPosition(it, pendingFollow) }
            pendingFollow = false
            latestDestination?.let { showDestination(it) }
            // fitCamera is false so restoring the route does not move a camera the user may have
            // placed.
            latestRoute?.let { drawRoute(it, fitCamera = false) }
            drawPlaces()
            drawFavorites()
            drawTripMembers()
        }
    }

    /**
     * The position is always stored. A null or non-finite bearing keeps the previous one, so the
     * arrow does not snap to a wrong angle.
     */
    override fun showPosition(position: Coordinate, follow: Boolean, bearing: Double?) {
        latestPosition = position
        if (bearing != null && bearing.isFinite()) latestBearing = bearing
        val map = map
        if (map == null || !styleReady) {
            pendingFollow = pendingFollow || follow
            return
        }
        // The position and rotation are changed through the car-position source and layer, not
        // through a marker.
        map.style?.getSourceAs<GeoJsonSource>("car-position")
            ?.setGeoJson(Point.fromLngLat(position.longitude, position.latitude))
        map.style?.getLayerAs<SymbolLayer>("car-position")
            ?.setProperties(PropertyFactory.iconRotate(latestBearing.toFloat()))
        // Following centres the camera on the position at zoom 15.
        if (follow) map.animateCamera(CameraUpdateFactory.newLatLngZoom(position.toLatLng(), 15.0))
    }

    /**
     * The arrow is drawn on a 44-unit grid scaled to the bitmap; at density 3 the bitmap is 132 px
     * and the scale is 3.
     */
    private fun carArrow(): Bitmap {
        val size = (44 * view.resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(size / 44f, size / 44f)
        val arrow = Path().apply {
            moveTo(22f, 3f)
            lineTo(37f, 38f)
            lineTo(22f, 31f)
            lineTo(7f, 38f)
            close()
        }
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 4f
            strokeJoin = Paint.Join.ROUND
        }
        // The white stroke is drawn before the fill, so the fill hides its inner half and only an
        // outer rim of about 2 units shows.
        canvas.drawPath(arrow, border)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = vehicleColor
        }
        canvas.drawPath(arrow, fill)
        return bitmap
    }

    /**
     * An equal list skips the redraw; otherwise a copy is stored, so later changes to the caller's
     * list have no effect.
     */
    override fun showPlaces(places: List<RoadPlace>) {
        if (latestPlaces == places) return
        latestPlaces = places.toList()
        drawPlaces()
    }

    /**
     * Unlike showPlaces, this redraws even when the list is unchanged.
     */
    override fun showFavorites(favorites: List<FavoritePlace>) {
        latestFavorites = favorites.toList()
        drawFavorites()
    }

    override fun focusFavorite(favorite: FavoritePlace) {
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(favorite.position.toLatLng(), 15.0))
    }

    private fun drawFavorites() {
        val map = map ?: return
        if (!styleReady) return
        favoriteMarkers.keys.forEach(map::removeMarker)
        favoriteMarkers.clear()
        // The favorite pin is built once and reused. It is 40×48 dp: a white tail and white ring
        // around a coloured disc, with the star drawable tinted white in the 22 dp square from 9
        // to 31.
        val icon = favoriteIcon ?: run {
            val scale = view.resources.displayMetrics.density
            val size = (40 * scale).toInt()
            val bitmap = Bitmap.createBitmap(size, (48 * scale).toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.scale(scale, scale)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
            }
            val pin = Path().apply {
                moveTo(12f, 31f)
                lineTo(20f, 46f)
                lineTo(28f, 31f)
                close()
            }
            canvas.drawPath(pin, paint)
            canvas.drawCircle(20f, 20f, 18f, paint)
            paint.color = Color.rgb(214, 150, 20)
            canvas.drawCircle(20f, 20f, 16f, paint)
            val drawable = view.context.getDrawable(R.drawable.ic_favorites)!!.apply {
                setTint(Color.WHITE)
                setBounds(9, 9, 31, 31)
            }
            drawable.draw(canvas)
            IconFactory.getInstance(view.context).fromBitmap(bitmap).also { favoriteIcon = it }
        }
        latestFavorites.forEach { place ->
            val marker = map.addMarker(
                MarkerOptions()
                    .position(place.position.toLatLng())
                    .icon(icon)
                    .title(place.name),
            )
            favoriteMarkers[marker] = place
        }
    }

    /**
     * Every place marker is rebuilt on each call. Icons are cached per category in placeIcons, so
     * each category's pin is built at most once.
     */
    private fun drawPlaces() {
        val map = map ?: return
        if (!styleReady) return
        placeMarkers.forEach(map::removeMarker)
        placeMarkers.clear()
        latestPlaces.forEach { place ->
            val category = when (place.category) {
                PlaceCategory.SETTLEMENT -> view.context.getString(R.string.card_settlement)
                PlaceCategory.FUEL -> view.context.getString(R.string.card_fuel)
                PlaceCategory.CHARGING -> view.context.getString(R.string.card_charging)
                PlaceCategory.SHOP -> view.context.getString(R.string.card_shop)
                PlaceCategory.FOOD -> view.context.getString(R.string.card_food)
            }
            val marker = map.addMarker(
                MarkerOptions()
                    .position(place.position.toLatLng())
                    .icon(placeIcons.getOrPut(place.category) { placeIcon(place.category) })
                    .title(place.brand ?: place.name ?: category)
                    .snippet(category),
            )
            placeMarkers.add(marker)
        }
    }

    /**
     * Same pin shape and sizes as the favorite icon, with a different disc colour and a glyph
     * picked by category.
     */
    private fun placeIcon(category: PlaceCategory): Icon {
        val scale = view.resources.displayMetrics.density
        val size = (40 * scale).toInt()
        val bitmap = Bitmap.createBitmap(size, (48 * scale).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(scale, scale)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        val pin = Path().apply { moveTo(12f, 31f); lineTo(20f, 46f); lineTo(28f, 31f); close() }
        canvas.drawPath(pin, paint)
        canvas.drawCircle(20f, 20f, 18f, paint)
        paint.color = Color.rgb(34, 76, 138)
        canvas.drawCircle(20f, 20f, 16f, paint)
        val drawable = view.context.getDrawable(
            when (category) {
                PlaceCategory.SETTLEMENT -> R.drawable.ic_place_town
                PlaceCategory.FUEL -> R.drawable.ic_place_fuel
                PlaceCategory.CHARGING -> R.drawable.ic_place_charge
                PlaceCategory.SHOP -> R.drawable.ic_place_shop
                PlaceCategory.FOOD -> R.drawable.ic_place_food
            },
        )!!.apply { setTint(Color.WHITE); setBounds(9, 9, 31, 31) }
        drawable.draw(canvas)
        return IconFactory.getInstance(view.context).fromBitmap(bitmap)
    }

    /**
     * The target is stored even when nothing can be drawn yet, so the style callback can restore
     * it.
     */
    override fun showDestination(position: Coordinate) {
        latestDestination = position
        val map = map ?: return
        if (!styleReady) return
        destinationMarker?.let(map::removeMarker)
        destinationMarker = map.addMarker(MarkerOptions().position(position.toLatLng()).title("Цель"))
    }

    /**
     * Calls on map are null-safe, so this also clears the stored route and target before the map
     * exists. It also empties the road places, which showPlaces skips if they are already empty.
     */
    override fun clearRoute() {
        latestRoute = null
        latestDestination = null
        destinationMarker?.let { map?.removeMarker(it) }
        destinationMarker = null
        routeLine?.let { map?.removePolyline(it) }
        routeLine = null
        routeBorder?.let { map?.removePolyline(it) }
        routeBorder = null
        showPlaces(emptyList())
    }

    override fun zoomBy(amount: Double) {
        // Changes zoom relative to the current level; negative amounts zoom out.
        map?.animateCamera(CameraUpdateFactory.zoomBy(amount))
    }

    override fun focusPlace(place: RoadPlace, details: String) {
        map?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(place.position.toLatLng(), 15.0),
        )
        // Подменяем подпись маркера сводкой и заново открываем его окно.
        val marker = placeMarkers.firstOrNull { it.position == place.position.toLatLng() }
        if (marker != null) {
            marker.snippet = details
            // Deselecting before selecting makes the info window open again with the new text even
            // if the marker was already selected.
            map?.deselectMarker(marker)
            map?.selectMarker(marker)
        }
    }

    /**
     * Repeated equal values do nothing. Before the map exists the values are only stored, and
     * getMapAsync applies them.
     */
    override fun setOverlayInsets(top: Int, bottom: Int) {
        if (overlayTop == top && overlayBottom == bottom) return
        overlayTop = top
        overlayBottom = bottom
        applyOverlayInsets()
    }

    private fun applyOverlayInsets() {
        val map = map ?: return
        val inset = (8 * view.resources.displayMetrics.density).toInt()
        // Map padding keeps the camera's centre and fits inside the area not covered by the top
        // and bottom overlays.
        map.setPadding(0, overlayTop, 0, overlayBottom)
        // The compass sits 176 dp plus 8 dp below the top, plus the system top inset; at density 2
        // with a 48 px inset that is 352 + 16 + 48 = 416 px.
        map.uiSettings.setCompassMargins(inset, (176 * view.resources.displayMetrics.density).toInt() + inset + (view.rootWindowInsets?.systemWindowInsetTop ?: 0), inset, inset)
        map.uiSettings.setLogoMargins(inset, inset, inset, overlayBottom)
        // Attribution starts 100 dp from the left edge. Both it and the logo sit at the bottom
        // overlay's height, so they stay visible above it.
        map.uiSettings.setAttributionMargins((100 * view.resources.displayMetrics.density).toInt(), inset, inset, overlayBottom)
    }

    override fun showRoute(route: Route, fitCamera: Boolean) {
        latestRoute = route
        drawRoute(route, fitCamera)
    }

    /**
     * A colour change redraws the stored route without moving the camera.
     */
    override fun setRouteColor(color: Int) {
        if (routeColor == color) return
        routeColor = color
        latestRoute?.let { drawRoute(it, fitCamera = false) }
    }

    private fun drawRoute(route: Route, fitCamera: Boolean) {
        val map = map ?: return
        if (!styleReady) return
        routeLine?.let { map.removePolyline(it) }
        routeBorder?.let { map.removePolyline(it) }
        val points = route.geometry.map { it.toLatLng() }
        // The border uses 70% of each channel, truncated. The default rgb(105, 245, 58) gives
        // rgb(73, 171, 40).
        val border = Color.rgb(
            (Color.red(routeColor) * 0.7).toInt(),
            (Color.green(routeColor) * 0.7).toInt(),
            (Color.blue(routeColor) * 0.7).toInt(),
        )
        // The border is added first and is 3 units wider, so it lies under the main line and shows
        // 1.5 units on each side.
        routeBorder = map.addPolyline(
            PolylineOptions()
                .addAll(points)
                .color(border)
                .width(9.75f),
        )
        routeLine = map.addPolyline(
            PolylineOptions()
                .addAll(points)
                .color(routeColor)
                .width(6.75f),
        )

        if (fitCamera) {
            // The camera fits all route points with 90 px of padding on each side.
            val bounds = LatLngBounds.Builder().includes(points).build()
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 90))
        }
    }

    /**
     * MapView needs these host lifecycle calls to manage its rendering and resources; each one is
     * passed on unchanged.
     */
    override fun onStart() = view.onStart()
    override fun onResume() = view.onResume()
    override fun onPause() = view.onPause()
    override fun onStop() = view.onStop()
    override fun onSaveInstanceState(outState: Bundle) = view.onSaveInstanceState(outState)
    override fun onLowMemory() = view.onLowMemory()
    override fun onDestroy() = view.onDestroy()
}
