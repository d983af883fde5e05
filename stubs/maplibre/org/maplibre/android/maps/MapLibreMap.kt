// Stand-in for the MapLibre Android SDK (which cannot run on the JVM), written for this project;
// it is not MapLibre's code.

package org.maplibre.android.maps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

import org.json.JSONArray
import org.json.JSONObject

import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

private const val MAX_ZOOM = 22.0

// Web Mercator, x and y from 0 to 1 across the world (y grows southwards); 512 px wide at zoom 0.
private fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0

private fun mercatorY(latitude: Double): Double {
    val phi = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
    return (1.0 - ln(tan(PI / 4 + phi / 2)) / PI) / 2.0
}

private fun latitudeAt(y: Double) = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y))))

/** Keeps the camera, style and annotations; camera updates apply at once. */
class MapLibreMap internal constructor(private val view: MapView) {
    private val markerList = mutableListOf<Marker>()
    private val polylineList = mutableListOf<Polyline>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()
    private var markerClickListener: OnMarkerClickListener? = null
    private var infoWindowAdapter: InfoWindowAdapter? = null
    private var padding = IntArray(4)
    private var styleRequest = 0
    private var selected: Marker? = null
    private var infoWindow: View? = null

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set

    /** Null until a style has loaded, and again while the next one loads. */
    var style: Style? = null
        private set

    val markers: List<Marker> get() = markerList.toList()
    val polylines: List<Polyline> get() = polylineList.toList()
    val projection = Projection(this)
    val uiSettings = UiSettings()

    /** Only "asset://NAME" is supported; the result arrives through the main looper. */
    fun setStyle(url: String, callback: Style.OnStyleLoaded) {
        val request = ++styleRequest
        style?.onChange = {}
        style = null
        changed()
        val loaded = runCatching {
            require(url.startsWith("asset://")) { "unsupported style URL" }
            Style.parse(view.context.assets.open(url.removePrefix("asset://")).bufferedReader().use { it.readText() })
        }
        view.runOnMain {
            if (request != styleRequest) return@runOnMain
            loaded.onSuccess {
                style = it
                it.onChange = ::changed
                changed()
                callback.onStyleLoaded(it)
                // Only one frame notice follows each loaded style, whereas MapLibre reports after
                // every frame it renders.
                view.runOnMain { if (request == styleRequest) view.notifyFrameRendered() }
            }.onFailure { view.notifyFailed("Failed to load style $url: $it") }
        }
    }

    fun moveCamera(update: CameraUpdate) {
        val camera = cameraPosition
        cameraPosition = when (update) {
            is CameraUpdate.To -> CameraPosition(update.target, update.zoom.coerceIn(0.0, MAX_ZOOM))
            is CameraUpdate.ZoomBy -> CameraPosition(camera.target, (camera.zoom + update.amount).coerceIn(0.0, MAX_ZOOM))
            is CameraUpdate.Fit -> fit(update.bounds, update.padding)
        }
        changed()
    }

    // Applies the update at once with no animation, unlike MapLibre, whose animateCamera moves the
    // camera there over a duration.
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    /** The camera target is drawn at the centre of the area inside the padding. */
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding = intArrayOf(left, top, right, bottom)
        changed()
    }

    fun addMarker(options: MarkerOptions): Marker = options.build().also { markerList += it; changed() }

    fun removeMarker(marker: Marker) {
        deselectMarker(marker)
        markerList.remove(marker)
        changed()
    }

    fun addPolyline(options: PolylineOptions): Polyline = options.build().also { polylineList += it; changed() }

    fun removePolyline(polyline: Polyline) {
        polylineList.remove(polyline)
        changed()
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) { infoWindowAdapter = adapter }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners += listener }

    /** Shows the marker's info window as a child view above it; one marker at a time. */
    fun selectMarker(marker: Marker) {
        if (selected === marker) return
        selected?.let(::deselectMarker)
        val window = infoWindowAdapter?.getInfoWindow(marker) ?: TextView(view.context).apply {
            text = listOfNotNull(marker.title, marker.snippet).joinToString("\n")
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
            setPadding(16, 8, 16, 8)
        }
        (window.parent as? ViewGroup)?.removeView(window)
        selected = marker
        infoWindow = window
        view.addView(window, WRAP_CONTENT, WRAP_CONTENT)
    }

    fun deselectMarker(marker: Marker) {
        if (selected !== marker) return
        view.removeView(infoWindow)
        selected = null
        infoWindow = null
    }

    internal fun screenCentre() =
        PointF((padding[0] + view.mapWidth - padding[2]) / 2f, (padding[1] + view.mapHeight - padding[3]) / 2f)

    internal fun tap(x: Float, y: Float) {
        val marker = markerList.lastOrNull { markerArea(it).contains(x, y) }
        when {
            marker == null -> selected?.let(::deselectMarker)
            markerClickListener?.onMarkerClick(marker) != true -> selectMarker(marker)
        }
    }

    internal fun longClick(x: Float, y: Float): Boolean {
        val point = projection.fromScreenLocation(PointF(x, y))
        return longClickListeners.toList().any { it.onMapLongClick(point) }
    }

    internal fun layoutInfoWindow() {
        val window = infoWindow ?: return
        val area = markerArea(selected ?: return)
        val left = (area.centerX() - window.measuredWidth / 2f).toInt()
        val top = area.top.toInt() - window.measuredHeight
        window.layout(left, top, left + window.measuredWidth, top + window.measuredHeight)
    }

    internal fun draw(canvas: Canvas) {
        // The map itself is only a flat colour fill; MapLibre would draw the style's tiles and
        // layers here.
        canvas.drawColor(style?.backgroundColor ?: Style.LIGHT_GREY)
        val density = view.resources.displayMetrics.density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.style = Paint.Style.STROKE
        for (line in polylineList) {
            val path = Path()
            line.points.map(projection::toScreenLocation).forEachIndexed { i, p ->
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            paint.color = line.color
            paint.strokeWidth = line.width * density
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(220, 50, 50)
        // A marker without an icon is drawn as a red circle rather than MapLibre's default pin
        // image.
        for (marker in markerList) {
            val area = markerArea(marker)
            val bitmap = marker.icon?.bitmap
            if (bitmap != null) canvas.drawBitmap(bitmap, area.left, area.top, null)
            else canvas.drawCircle(area.centerX(), area.centerY(), area.width() / 2, paint)
        }
        val style = style ?: return
        // Only icon-image and icon-rotate are read from a symbol layer; anchor, overlap, placement
        // and rotation alignment are stored but ignored, and each icon is drawn centred on its
        // point, whereas MapLibre applies those properties.
        for (layer in style.layers.values) {
            val point = style.sources[layer.sourceId]?.point ?: continue
            val bitmap = (layer.properties["icon-image"] as? String)?.let { style.images[it] } ?: continue
            val p = projection.toScreenLocation(LatLng(point.latitude(), point.longitude()))
            canvas.save()
            canvas.rotate(layer.properties["icon-rotate"] as? Float ?: 0f, p.x, p.y)
            canvas.drawBitmap(bitmap, p.x - bitmap.width / 2f, p.y - bitmap.height / 2f, null)
            canvas.restore()
        }
    }

    /** The icon's box, anchored bottom-centre at the marker; the default pin is a 16 dp circle. */
    private fun markerArea(marker: Marker): RectF {
        val p = projection.toScreenLocation(marker.position)
        val pin = 16 * view.resources.displayMetrics.density
        val width = marker.icon?.bitmap?.width?.toFloat() ?: pin
        val height = marker.icon?.bitmap?.height?.toFloat() ?: pin
        return RectF(p.x - width / 2, p.y - height, p.x + width / 2, p.y)
    }

    /** Centres the bounds at the largest zoom that fits them inside both paddings. */
    private fun fit(bounds: LatLngBounds, inset: Int): CameraPosition {
        val west = mercatorX(bounds.longitudeWest)
        val east = mercatorX(bounds.longitudeEast)
        val north = mercatorY(bounds.latitudeNorth)
        val south = mercatorY(bounds.latitudeSouth)
        fun zoomFor(pixels: Int, span: Double) =
            if (span <= 0.0) MAX_ZOOM else log2(pixels.coerceAtLeast(1) / (span * 512.0))
        val zoom = min(
            zoomFor(view.mapWidth - padding[0] - padding[2] - 2 * inset, east - west),
            zoomFor(view.mapHeight - padding[1] - padding[3] - 2 * inset, south - north),
        )
        val target = LatLng(latitudeAt((north + south) / 2), (west + east) / 2 * 360.0 - 180.0)
        return CameraPosition(target, zoom.coerceIn(0.0, MAX_ZOOM))
    }

    private fun changed() {
        view.invalidate()
        if (infoWindow != null) view.requestLayout()
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
    }
}

/** Converts between positions and view pixels for the current camera and padding. */
class Projection internal constructor(private val map: MapLibreMap) {
    private val scale get() = 512.0 * 2.0.pow(map.cameraPosition.zoom)

    fun toScreenLocation(latLng: LatLng): PointF {
        val target = map.cameraPosition.target
        val centre = map.screenCentre()
        return PointF(
            (centre.x + (mercatorX(latLng.longitude) - mercatorX(target.longitude)) * scale).toFloat(),
            (centre.y + (mercatorY(latLng.latitude) - mercatorY(target.latitude)) * scale).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val target = map.cameraPosition.target
        val centre = map.screenCentre()
        val x = mercatorX(target.longitude) + (point.x - centre.x) / scale
        return LatLng(latitudeAt(mercatorY(target.latitude) + (point.y - centre.y) / scale), x * 360.0 - 180.0)
    }
}

/** Accepts the ornament margins; the stand-in draws no compass, logo or attribution. */
class UiSettings internal constructor() {
    fun setCompassMargins(left: Int, top: Int, right: Int, bottom: Int) = Unit

    fun setLogoMargins(left: Int, top: Int, right: Int, bottom: Int) = Unit

    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) = Unit
}

/** A loaded style: its background colour plus the images, sources and layers added to it. */
class Style internal constructor(internal val backgroundColor: Int) {
    internal val images = mutableMapOf<String, Bitmap>()
    internal val sources = mutableMapOf<String, GeoJsonSource>()
    internal val layers = linkedMapOf<String, SymbolLayer>()
    internal var onChange: () -> Unit = {}

    /** Adding under an existing name replaces the image. */
    fun addImage(name: String, image: Bitmap) {
        images[name] = image
        onChange()
    }

    fun addSource(source: GeoJsonSource) {
        sources[source.id] = source
        source.onChange = { onChange() }
        onChange()
    }

    fun addLayer(layer: SymbolLayer) {
        layers[layer.id] = layer
        layer.onChange = { onChange() }
        onChange()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getSourceAs(id: String): T? = sources[id] as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> getLayerAs(id: String): T? = layers[id] as T?

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    internal companion object {
        val LIGHT_GREY = Color.rgb(224, 224, 224)

        /** Throws unless the text is a version 8 style; a "#rrggbb" background layer sets the colour. */
        fun parse(text: String): Style {
            // Only the version, the shape of sources and layers, and a background layer's colour
            // are read; the style's other layers and sources are never drawn, whereas MapLibre
            // renders them all.
            val json = JSONObject(text)
            require(json.opt("version") == 8) { "style version must be 8" }
            require(json.opt("sources").let { it == null || it is JSONObject }) { "sources must be an object" }
            val layers = json.opt("layers") ?: JSONArray()
            require(layers is JSONArray) { "layers must be an array" }
            var background = LIGHT_GREY
            for (i in 0 until layers.length()) {
                val layer = layers.optJSONObject(i) ?: continue
                val color = layer.optJSONObject("paint")?.optString("background-color").orEmpty()
                if (layer.optString("type") == "background" && color.matches(Regex("#[0-9a-fA-F]{6}"))) {
                    background = Color.BLACK or color.substring(1).toInt(16)
                }
            }
            return Style(background)
        }
    }
}
