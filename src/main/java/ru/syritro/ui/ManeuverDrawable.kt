/*
 * Draws a maneuver icon as white stroked lines on a 32×32 design grid that is scaled to the
 * drawable's bounds. draw maps the grid onto the bounds, mirrors left-turn variants around the
 * vertical center line, builds one Path per symbol, and adds arrowheads with arrow. Alpha and
 * color filter changes are written into the single shared Paint.
 */
package ru.syritro.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import ru.syritro.domain.ManeuverSymbol

/** White stroke icon for a turn maneuver; left turns are drawn as mirrored right turns. */
class ManeuverDrawable(private val symbol: ManeuverSymbol) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // Given in grid units, so it scales with the canvas; at 64×64 bounds the stroke is 5.6 px.
        strokeWidth = 2.8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // Saving and restoring the canvas keeps the translate, scale and mirror from affecting
        // what is drawn after this icon.
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Maps the 32-unit grid onto the bounds, e.g. 48×48 bounds scale by 1.5 on each axis.
        canvas.scale(bounds.width() / 32f, bounds.height() / 32f)
        val path = Path()
        if (symbol in setOf(ManeuverSymbol.LEFT, ManeuverSymbol.SLIGHT_LEFT, ManeuverSymbol.SHARP_LEFT)) {
            // Flips around x = 16, so a grid x becomes 32 − x; the right-turn tip at x 26 lands at
            // x 6.
            canvas.scale(-1f, 1f, 16f, 16f)
        }
        when (symbol) {
            ManeuverSymbol.STRAIGHT -> path.apply { moveTo(16f, 28f); lineTo(16f, 4f); arrow(path, 16f, 4f, 0.0f, -1.0f) }
            ManeuverSymbol.LEFT, ManeuverSymbol.RIGHT -> path.apply {
                moveTo(10f, 27f); lineTo(10f, 14f); quadTo(10f, 9f, 16f, 9f); lineTo(26f, 9f); arrow(path, 26f, 9f, 1.0f, 0.0f)
            }
            ManeuverSymbol.SLIGHT_LEFT, ManeuverSymbol.SLIGHT_RIGHT -> path.apply {
                moveTo(10f, 27f); lineTo(10f, 19f); quadTo(10f, 16f, 13f, 13f); lineTo(24f, 4f); arrow(path, 24f, 4f, 0.707f, -0.707f)
            }
            ManeuverSymbol.SHARP_LEFT, ManeuverSymbol.SHARP_RIGHT -> path.apply {
                moveTo(9f, 27f); lineTo(9f, 10f); quadTo(9f, 5f, 13f, 9f); lineTo(25f, 21f); arrow(path, 25f, 21f, 0.707f, 0.707f)
            }
            ManeuverSymbol.UTURN -> path.apply {
                moveTo(24f, 27f); lineTo(24f, 12f); cubicTo(24f, 1f, 8f, 1f, 8f, 12f); lineTo(8f, 21f); arrow(path, 8f, 21f, 0.0f, 1.0f)
            }
            ManeuverSymbol.ROUNDABOUT -> path.apply {
                // The arc starts at 90°, the bottom of an oval centred at (16, 15), which is
                // exactly (16, 23) where the line ends. It then sweeps 280° before heading out to
                // the upper right.
                moveTo(16f, 28f); lineTo(16f, 23f); arcTo(7f, 7f, 25f, 23f, 90f, 280f, false); lineTo(25f, 4f); arrow(path, 25f, 4f, 0.707f, -0.707f)
            }
            ManeuverSymbol.ARRIVE -> path.apply {
                // The arrival flag has no arrowhead and is drawn as a pole with a notched pennant.
                moveTo(8f, 28f); lineTo(8f, 4f); lineTo(26f, 4f); lineTo(22f, 11f); lineTo(26f, 17f); lineTo(8f, 17f)
            }
        }
        canvas.drawPath(path, paint)
        canvas.restoreToCount(save)
    }

    /**
     * (dx, dy) is the unit direction of travel at the tip. Each barb starts 5 units back and 4
     * units to one side, then runs to the tip. For STRAIGHT, tip (16, 4) with direction (0, −1)
     * gives barbs from (20, 9) and (12, 9).
     */
    private fun arrow(path: Path, x: Float, y: Float, dx: Float, dy: Float) {
        val length = 5f
        val width = 4f
        // moveTo starts a separate subpath, so the barbs do not connect to the end of the main
        // line.
        path.moveTo(x - dx * length - dy * width, y - dy * length + dx * width)
        path.lineTo(x, y)
        path.lineTo(x - dx * length + dy * width, y - dy * length - dx * width)
    }

    /**
     * Both setters change the shared paint and call invalidateSelf so the next draw uses the new
     * value.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
