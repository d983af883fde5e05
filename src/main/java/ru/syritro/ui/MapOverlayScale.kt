/*
 * Scales its children by a stored percentage by having each child measure a larger or smaller
 * logical area, then drawing it scaled by the same factor from the top-left. At construction it
 * reads the percent from SharedPreferences and snaps it to the allowed list, and each later
 * assignment snaps the value again. It asks for a new layout only when the snapped value changes.
 */
package ru.syritro.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlin.math.roundToInt

/** Общий масштаб окон поверх карты. Значение 10–150 % (шаг 5) хранится в
 *  SharedPreferences (map_ui_percent) и по умолчанию составляет 100 %. */
class MapOverlayScale(context: Context) : FrameLayout(context) {
    var percent: Int = load(context)
        set(value) {
            // A value not on the 10–150 step-5 list becomes 100, so 37 and 200 both give 100.
            val normalized = resolve(value)
            if (field == normalized) return
            field = normalized
            requestLayout()
        }

    val factor: Float
        get() = percent / 100f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        // At 50 % with 600 px available and no padding, the logical width is 1200, which the 0.5
        // scale draws back into 600 px.
        val logicalWidth = ((availableWidth - paddingLeft - paddingRight) / factor)
            .roundToInt().coerceAtLeast(1)
        val logicalHeight = ((availableHeight - paddingTop - paddingBottom) / factor)
            .roundToInt().coerceAtLeast(1)

        for (index in 0 until childCount) {
            val child = getChildAt(index)
            // The pivot sits at the top-left, so scaling keeps the child anchored at the padding
            // origin used in onLayout.
            child.pivotX = 0f
            child.pivotY = 0f
            child.scaleX = factor
            child.scaleY = factor
            child.measure(
                MeasureSpec.makeMeasureSpec(logicalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(logicalHeight, MeasureSpec.EXACTLY)
            )
        }
        setMeasuredDimension(availableWidth, availableHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            child.layout(
                paddingLeft,
                paddingTop,
                paddingLeft + child.measuredWidth,
                paddingTop + child.measuredHeight
            )
        }
    }

    companion object {
        val percentages: List<Int> = (10..150 step 5).toList()

        fun resolve(value: Int): Int = value.takeIf { it in percentages } ?: 100

        fun load(context: Context): Int {
            val prefs = context.getSharedPreferences("road_cards", Context.MODE_PRIVATE)
            return resolve(prefs.getInt("map_ui_percent", 100))
        }

        /** Ширина каждого из двух равных блоков с тремя отступами. */
        fun panelWidth(available: Int, gap: Int): Int = ((available - gap * 3) / 2).coerceAtLeast(1)
    }
}
