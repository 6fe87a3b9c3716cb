/*
 * Draws a full circular track with an accent arc on top, starting at twelve o'clock and sweeping
 * clockwise through fraction of a turn; the fraction setter clamps to 0..1 and redraws only on
 * change.
 */
package top.draronor.signage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * A ring over a full track, drawn for [fraction] of a full turn.
 */
class CountdownRingView(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** 1 = a full ring, 0 = none. */
    var fraction: Float = 1f
        set(value) {
            val clamped = value.coerceIn(0f, 1f)
            // Compared after clamping, so setting 1.5 and then 2 stores 1 both times and redraws
            // once.
            if (field == clamped) return
            field = clamped
            invalidate()
        }

    private val stroke = resources.displayMetrics.density * 2f

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        color = context.getColor(R.color.line)
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
        color = context.getColor(R.color.accent)
    }
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        val diameter = min(width, height).toFloat()
        val inset = stroke / 2f
        // The half-stroke inset keeps the stroke inside the view: at density 2 the 4px stroke puts
        // a 100px circle at 2..98, and a non-square view anchors it top-left.
        rect.set(inset, inset, diameter - inset, diameter - inset)
        canvas.drawOval(rect, track)
        // Start at twelve o'clock; sweep clockwise.
        canvas.drawArc(rect, -90f, 360f * fraction, false, arc)
    }
}
