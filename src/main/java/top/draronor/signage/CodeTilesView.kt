package top.draronor.signage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * The pairing code as character tiles. Height is [ASPECT] tile widths; a tile
 * is at most [R.dimen.code_tile_max] wide, and the tiles centre horizontally
 * when they do not fill the view's width.
 */
class CodeTilesView(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private companion object {
        /** Tile height as a multiple of the tile's width. */
        const val ASPECT = 1.3f

        /** Gap between tiles, as a multiple of the tile's width. */
        const val GAP = 0.14f

        /** Gap after the third tile of a six-character code. */
        const val GROUP_GAP = 0.42f
    }

    /** Nothing is drawn while blank. */
    var code: String = ""
        set(value) {
            // Setting the same code again causes no layout pass.
            if (field == value) return
            field = value
            // Spacing the characters makes each one announced separately, not as a word.
            contentDescription = context.getString(
                R.string.pair_code_description,
                value.toCharArray().joinToString(" "),
            )
            // A new length changes the tile size and so the measured height.
            requestLayout()
            invalidate()
        }

    /** Split as 3 + 3 once the code is six long. */
    private val grouped: Boolean get() = code.length == 6

    /** All layout math is in tile widths, so one method serves measure and draw. */
    private val count get() = max(code.length, 1)
    /**
     * Six characters give 6 + 5 × 0.14 + (0.42 − 0.14) = 6.98 tile widths. Because count is never
     * below 1, the width is never 0, so tileFor never divides by zero.
     */
    private val widthInTiles get() = count + (count - 1) * GAP + if (grouped) GROUP_GAP - GAP else 0f

    private val maxTile = resources.getDimension(R.dimen.code_tile_max)

    /**
     * Tiles shrink to fit a narrow view and never grow past maxTile.
     */
    private fun tileFor(width: Int) = min(maxTile, width / widthInTiles)

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val width = when (MeasureSpec.getMode(widthSpec)) {
            // Undecided: show the full-size tiles.
            MeasureSpec.UNSPECIFIED -> (maxTile * widthInTiles).toInt()
            else -> MeasureSpec.getSize(widthSpec)
        }
        val height = (tileFor(width) * ASPECT).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(width, resolveSize(height, heightSpec))
    }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.surface_raised)
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 1.5f
        color = context.getColor(R.color.line)
    }
    private val accent = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.accent)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.text_primary)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }
    private val rect = RectF()
    private val density = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        val chars = code
        if (chars.isEmpty()) return

        // Padding is excluded here, so tiles stay inside it.
        val tile = tileFor(width - paddingLeft - paddingRight)
        val height = tile * ASPECT
        val corner = tile * 0.2f
        // Leftover width is split evenly on both sides: at a width of 1000 with 6.98 tiles of 100,
        // the tiles start 151 in.
        var left = paddingLeft + (width - paddingLeft - paddingRight - widthInTiles * tile) / 2f
        val top = paddingTop.toFloat()

        text.textSize = tile * 0.7f
        // Centred on the text's own metrics, then nudged up slightly.
        val baseline = top + height / 2f - (text.ascent() + text.descent()) / 2f - tile * 0.04f

        chars.forEachIndexed { index, char ->
            rect.set(left, top, left + tile, top + height)
            canvas.drawRoundRect(rect, corner, corner, fill)

            // Inset by half the stroke, so the outline stays within the filled tile.
            rect.inset(stroke.strokeWidth / 2, stroke.strokeWidth / 2)
            canvas.drawRoundRect(rect, corner, corner, stroke)

            // An accent bar near the bottom of every tile.
            val dash = tile * 0.28f
            val dashY = top + height - tile * 0.16f
            // The bar is 0.28 tiles wide, centred, and 2.5 dp tall.
            rect.set(left + (tile - dash) / 2, dashY, left + (tile + dash) / 2, dashY + 2.5f * density)
            canvas.drawRoundRect(rect, density, density, accent)

            canvas.drawText(char.toString(), left + tile / 2f, baseline, text)
            // After the third of six characters, the wider group gap splits the code 3 + 3.
            left += tile + (if (grouped && index == 2) GROUP_GAP else GAP) * tile
        }
    }
}
