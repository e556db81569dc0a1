package com.selnemex.celllocator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.log10

/**
 * Logarithmic accuracy display in native Android Views.
 *
 * Scale is 10 m … 15 km, with:
 *   • decade gridlines (10 m / 100 m / 1 km / 10 km) so position is readable
 *   • a band for the estimate's claimed accuracy and a colored fill for the actual error
 */
class AccuracyGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    /**
     * Null means no error is known. onDraw then skips the tinted card, the fill and the marker,
     * and shows "—" as the big value.
     */
    private var errorM: Double? = null
    /**
     * A null value becomes 0.0 in onDraw. Any value that is not positive hides the band and makes
     * the legend read "unavailable".
     */
    private var estAccuracyM: Double? = null
    /**
     * This is read as a fraction and shown as a truncated whole percent, so 0.374 becomes "37%".
     * It is drawn only when it is non-null.
     */
    private var confidence: Double? = null

    /** Text shown next to the big error value, and the legend text for the band. */
    var titleLabel = "error vs GPS"
    var bandLabel = "estimate’s claimed accuracy"

    private val density = resources.displayMetrics.density
    /**
     * This converts dp to pixels. At density 2.0, dp(16f) gives 32 px.
     */
    private fun dp(v: Float) = v * density

    private val minM = 10.0
    private val maxM = 15000.0
    /**
     * The track spans log10 values from 1.0 to about 4.176. Both ends are fixed, so the divisor in
     * frac never becomes zero.
     */
    private val logMin = log10(minM)
    private val logMax = log10(maxM)
    /**
     * Each entry gets a gridline. The 10 m entry gets no centered label because the left end label
     * already shows it.
     */
    private val decades = listOf(10.0, 100.0, 1000.0, 10000.0)

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#334155"); style = Paint.Style.FILL
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#5538BDF8"); style = Paint.Style.FILL  // semi-transparent blue
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#475569"); strokeWidth = dp(1f)
    }
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#94A3B8"); textSize = dp(11f)
    }
    private val bigPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E2E8F0"); textSize = dp(34f); isFakeBoldText = true
    }
    private val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#94A3B8"); textSize = dp(13f)
    }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.FILL
    }
    private val confPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = dp(22f); isFakeBoldText = true
    }

    /**
     * All three values are replaced together, so leaving out confidence clears any earlier one.
     * invalidate only schedules a redraw through onDraw.
     */
    fun setValues(errorM: Double?, estAccuracyM: Double?, confidence: Double? = null) {
        this.errorM = errorM; this.estAccuracyM = estAccuracyM; this.confidence = confidence
        invalidate()
    }

    /**
     * The bounds are inclusive. 100 m gets the first color, 100.5 m and 500 m get the second, and
     * 501 m gets the third.
     */
    private fun colorFor(error: Double) = when {
        error <= 100 -> Color.parseColor("#22C55E")
        error <= 500 -> Color.parseColor("#FACC15")
        else -> Color.parseColor("#F87171")
    }

    /**
     * The lower bounds are inclusive. 0.5 and above gets the first color, 0.25 up to below 0.5
     * gets the second, and anything lower gets the third. These are the same three colors as
     * colorFor.
     */
    private fun confColor(conf: Double) = when {
        conf >= 0.5 -> Color.parseColor("#22C55E")
        conf >= 0.25 -> Color.parseColor("#FACC15")
        else -> Color.parseColor("#F87171")
    }

    private fun tintFor(error: Double): Int {
        val base = colorFor(error)
        // This keeps the RGB of colorFor and replaces its alpha with 0x40, so the card is a faint
        // wash behind the text.
        return (0x40000000 or (base and 0x00FFFFFF))
    }

    /** Position of a meter value along the log track, 0..1. */
    private fun frac(v: Double): Double {
        // Clamping first keeps zero and negative values away from log10. Out-of-range values stick
        // to the ends, so frac(1000) = (3 − 1) / 3.176 ≈ 0.63.
        val clamped = v.coerceIn(minM, maxM)
        return ((log10(clamped) - logMin) / (logMax - logMin)).coerceIn(0.0, 1.0)
    }

    /** Compact formatting: "87 m", "1.2 km", ">15 km". */
    private fun formatM(v: Double): String = when {
        // Exactly 15000 already shows ">15 km". 999.9 truncates to "999 m", and 1234 gives "1.2
        // km" through the default-locale format.
        v >= maxM -> ">15 km"
        v >= 1000 -> "%.1f km".format(v / 1000)
        else -> "${v.toInt()} m"
    }

    private fun formatTick(v: Double): String = when {
        // Integer truncation keeps gridline labels whole, so 10000 becomes "10 km".
        v >= 1000 -> "${(v / 1000).toInt()} km"
        else -> "${v.toInt()} m"
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The height is fixed whatever heightMeasureSpec asks for. The width takes the spec size
        // in every mode.
        val h = dp(150f).toInt()   // value line + track + axis labels + legend
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val padL = dp(12f);  val padR = dp(12f)
        val left = padL; val right = width - padR; val usable = right - left
        val error = errorM; val est = estAccuracyM ?: 0.0

        // tinted card
        if (error != null) {
            bgPaint.color = tintFor(error)
            canvas.drawRoundRect(RectF(dp(2f), dp(2f), width - dp(2f), height - dp(2f)), dp(12f), dp(12f), bgPaint)
        }

        // big error value + small title label
        val label = if (error != null) formatM(error) else "—"
        canvas.drawText(label, left, dp(38f), bigPaint)
        // The title is placed after the measured width of the big value, so it moves as that text
        // grows.
        val lw = bigPaint.measureText(label)
        canvas.drawText(titleLabel, left + lw + dp(10f), dp(38f), subPaint)

        // confidence, top-right, prominent
        confidence?.let { conf ->
            val confTxt = "${(conf * 100).toInt()}%"
            confPaint.color = confColor(conf)
            val cw = confPaint.measureText(confTxt)
            // Subtracting the measured width right-aligns the text to the track's right edge. The
            // "confidence" line below is aligned the same way.
            canvas.drawText(confTxt, right - cw, dp(30f), confPaint)
            val lbl = "confidence"
            canvas.drawText(lbl, right - subPaint.measureText(lbl), dp(48f), subPaint)
        }

        // ── log track ───────────────────────────────────────────────────
        val barTop = dp(62f); val barH = dp(16f); val barBottom = barTop + barH
        val trackRect = RectF(left, barTop, right, barBottom)
        canvas.drawRoundRect(trackRect, dp(8f), dp(8f), trackPaint)

        // estimate band
        if (est > 0) {
            // The band always starts at the left edge of the track, so its length shows the
            // claimed radius on the log scale.
            val bandRight = left + (usable * frac(est)).toFloat()
            canvas.drawRoundRect(RectF(left, barTop, bandRight, barBottom), dp(8f), dp(8f), bandPaint)
        }

        // actual error fill + marker
        if (error != null) {
            fillPaint.color = colorFor(error)
            // The opaque fill is drawn after the band. Where the two overlap, the fill covers the
            // band, so the band shows only beyond the fill when est is larger than error.
            val fillRight = left + (frac(error) * usable).toFloat()
            canvas.drawRoundRect(RectF(left, barTop, fillRight, barBottom), dp(8f), dp(8f), fillPaint)
            // The marker is 3 dp wide, centered on the fill end, and sticks out 4 dp above and
            // below the track.
            canvas.drawRect(fillRight - dp(1.5f), barTop - dp(4f), fillRight + dp(1.5f), barBottom + dp(4f), markerPaint)
        }

        // ── scale: range labels + decade gridlines ──────────────────────
        val tickY = barBottom + dp(20f)
        canvas.drawText("10 m", left, tickY, tickPaint)
        val maxTxt = "15 km+"
        // This right-aligns the end label. Its left edge is the limit the decade labels must stay
        // clear of.
        val maxLeft = right - tickPaint.measureText(maxTxt)
        val gap = dp(6f)
        // Gridline at every decade; the label only where it stays clear of the end label.
        for (v in decades) {
            val x = left + frac(v).toFloat() * usable
            canvas.drawLine(x, barTop - dp(3f), x, barBottom + dp(3f), gridPaint)
            val txt = formatTick(v)
            if (v > minM) {
                val half = tickPaint.measureText(txt) / 2
                // A centered label is drawn only if its right half ends at least gap before the
                // end label. 10 km sits at about 0.945 of the track, so narrow views drop it.
                if (x + half <= maxLeft - gap) canvas.drawText(txt, x - half, tickY, tickPaint)
            }
        }
        canvas.drawText(maxTxt, maxLeft, tickY, tickPaint)

        // legend: what the band means
        val legendY = tickY + dp(24f)
        canvas.drawRect(left, legendY - dp(10f), left + dp(16f), legendY, bandPaint)
        // est.toInt() truncates, so 1234.7 is shown as "±1234 m".
        val legendTxt = if (est > 0) "$bandLabel ±${est.toInt()} m" else "$bandLabel unavailable"
        canvas.drawText(legendTxt, left + dp(22f), legendY, subPaint)
    }
}
