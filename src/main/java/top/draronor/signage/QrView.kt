package top.draronor.signage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast

/**
 * Renders a [QrCode] as a square with a quiet zone, vertically centred and aligned to the left
 * edge. Drawing is plain rectangles.
 */
class QrView(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {
    /** The matrix to draw, or `null` to draw nothing. */
    var qr: QrCode? = null
        set(value) {
            field = value
            // Redraw whenever the matrix changes.
            invalidate()
        }

    private val dark = Paint().apply { color = context.getColor(R.color.qr_dark) }
    private val light =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.qr_light) }
    private val radius = resources.displayMetrics.density * 10f
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        val qr = qr ?: return
        val side = minOf(width, height)
        // Whole pixels per module across the size plus both quiet zones. For example, side 300 and
        // size 21 give floor(300 / 29) = 10, so total is 290. The cell size is never below 1, even
        // when the view is too small.
        val cell = floor(side / (qr.size + 2 * QUIET_ZONE).toFloat()).coerceAtLeast(1f)
        val total = cell * (qr.size + 2 * QUIET_ZONE)
        val ox = 0f // hugs the left edge
        // Centres the square vertically. If total exceeds height, this goes negative and the
        // square overflows top and bottom equally.
        val oy = (height - total) / 2f
        // Light quiet-zone background behind the modules.
        rect.set(ox, oy, ox + total, oy + total)
        canvas.drawRoundRect(rect, radius, radius, light)
        // Modules start four cells in from the light square's edge on both axes.
        val origin = ox + cell * QUIET_ZONE
        val top = oy + cell * QUIET_ZONE
        for (y in 0 until qr.size) {
            for (x in 0 until qr.size) {
                if (qr.isDark(x, y)) {
                    canvas.drawRect(
                        origin + x * cell,
                        top + y * cell,
                        origin + (x + 1) * cell,
                        top + (y + 1) * cell,
                        dark,
                    )
                }
            }
        }
    }

    private companion object {
        const val QUIET_ZONE = 4
    }
}
