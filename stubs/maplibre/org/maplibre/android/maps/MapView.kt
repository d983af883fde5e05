// Stand-in for the MapLibre Android SDK (which cannot run on the JVM), written for this project;
// it is not MapLibre's code.

package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/** Draws its map, turns a long press into a position and a tap into a marker click. */
open class MapView(context: Context) : FrameLayout(context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val map = MapLibreMap(this)
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val frameListeners = mutableListOf<OnDidFinishRenderingFrameListener>()
    private var lastWidth = 320
    private var lastHeight = 470
    private var downX = Float.NaN
    private var downY = Float.NaN
    private var longClicking = false
    private var destroyed = false

    init {
        setWillNotDraw(false)
        isClickable = true
        isLongClickable = true
    }

    /** The view size, or the last known one while it has none. */
    internal val mapWidth get() = if (width > 0) width else lastWidth
    internal val mapHeight get() = if (height > 0) height else lastHeight

    /**
     * These lifecycle calls do nothing here; in MapLibre they start, pause and stop the renderer
     * and save the map's state.
     */
    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onSaveInstanceState(outState: Bundle) = Unit
    fun onLowMemory() = Unit

    /**
     * Only drops pending main-looper callbacks; MapLibre's onDestroy also releases the renderer
     * and its native resources.
     */
    fun onDestroy() {
        destroyed = true
        mainHandler.removeCallbacksAndMessages(null)
    }

    /** Each callback gets the map once, through the main looper. */
    fun getMapAsync(callback: OnMapReadyCallback) = runOnMain { callback.onMapReady(map) }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failListeners += listener }

    fun addOnDidFinishRenderingFrameListener(listener: OnDidFinishRenderingFrameListener) { frameListeners += listener }

    internal fun runOnMain(block: () -> Unit) {
        mainHandler.post { if (!destroyed) block() }
    }

    internal fun notifyFailed(message: String) = failListeners.toList().forEach { it.onDidFailLoadingMap(message) }

    /**
     * Always reports a fully rendered frame with zero encoding and rendering times; MapLibre
     * passes measured values.
     */
    internal fun notifyFrameRendered() =
        frameListeners.toList().forEach { it.onDidFinishRenderingFrame(true, 0.0, 0.0) }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            lastWidth = w
            lastHeight = h
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        map.layoutInfoWindow()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        map.draw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = event.x
            downY = event.y
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        map.tap(downX.orCentre(mapWidth), downY.orCentre(mapHeight))
        downX = Float.NaN
        downY = Float.NaN
        return true
    }

    // View.performLongClick(x, y) calls performLongClick(); the flag stops that from recursing.
    override fun performLongClick(): Boolean =
        if (longClicking) super.performLongClick() else performLongClick(mapWidth / 2f, mapHeight / 2f)

    override fun performLongClick(x: Float, y: Float): Boolean {
        if (map.longClick(x.orCentre(mapWidth), y.orCentre(mapHeight))) return true
        longClicking = true
        try {
            return super.performLongClick(x, y)
        } finally {
            longClicking = false
        }
    }

    private fun Float.orCentre(size: Int) = if (isNaN()) size / 2f else this

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    fun interface OnDidFinishRenderingFrameListener {
        fun onDidFinishRenderingFrame(fully: Boolean, frameEncodingTime: Double, frameRenderingTime: Double)
    }
}
