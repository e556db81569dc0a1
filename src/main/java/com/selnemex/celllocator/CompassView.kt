/*
 * Draws a navigation compass: a ring with an upright "N" at its top, an arrow rotated about the
 * ring centre, and a text line at the bottom. Setting bearingDeg calls invalidate, so each new
 * bearing is drawn on the next frame. onDraw reads bearingDeg once per frame. The arrow and its
 * rotation are drawn only while a bearing is set.
 */
package com.selnemex.celllocator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * Navigation compass in native Android Views: an arrow turned clockwise from
 * north by the bearing to the destination, with the degrees beneath it, or
 * "—" while there is no bearing.
 */
class CompassView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    /** Initial bearing to the destination in degrees from north (0..359), or null. */
    var bearingDeg: Int? = null
        set(value) { field = value; invalidate() }

    /**
     * dp() turns density-independent sizes into pixels; at density 2, dp(14f) gives 28 px.
     */
    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density

    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#475569"); style = Paint.Style.STROKE; strokeWidth = dp(2f)
    }
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#38BDF8"); style = Paint.Style.FILL
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E2E8F0"); textSize = dp(16f); textAlign = Paint.Align.CENTER
    }
    private val northPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#94A3B8"); textSize = dp(11f); textAlign = Paint.Align.CENTER
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        // The ring fits the smaller side. A 200×200 px view at density 1 gives r = 100 − 14 = 86
        // and cy = 12 + 86 = 98. The ring then spans y 12..184, which leaves room for the text
        // baseline at y 198.
        val r = min(width, height) / 2f - dp(14f)
        val cy = dp(12f) + r
        canvas.drawCircle(cx, cy, r, ringPaint)
        // The "N" is drawn outside the rotation, so north always stays at the top of the view. Its
        // baseline sits 12 dp inside the ring's top edge.
        canvas.drawText("N", cx, cy - r + dp(12f), northPaint)
        val b = bearingDeg
        if (b != null) {
            // The arrow is built pointing straight up. Its tip is 0.8r above the centre, its rear
            // corners are 0.5r below at ±0.25r, and a notch sits at 0.3r below. Rotating it by the
            // bearing turns it toward the destination.
            val arrow = Path().apply {
                moveTo(cx, cy - r * 0.8f)
                lineTo(cx + r * 0.25f, cy + r * 0.5f)
                lineTo(cx, cy + r * 0.3f)
                lineTo(cx - r * 0.25f, cy + r * 0.5f)
                close()
            }
            // Canvas.rotate turns clockwise about (cx, cy), as compass bearings do, so 90 points
            // right (east). save and restore keep the text drawn afterwards upright.
            canvas.save()
            canvas.rotate(b.toFloat(), cx, cy)
            canvas.drawPath(arrow, arrowPaint)
            canvas.restore()
        }
        canvas.drawText(if (b != null) "$b°" else "—", cx, height - dp(2f), textPaint)
    }
}
