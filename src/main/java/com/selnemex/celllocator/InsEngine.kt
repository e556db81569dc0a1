package com.selnemex.celllocator

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * On-device inertial dead reckoning: rotate linear acceleration into the
 * East-North plane (rotation vector), integrate twice. Position drift is
 * unbounded by design — the engine is valid only between absolute fixes,
 * which anchor and correct it.
 *
 * Hardening against consumer-IMU reality:
 * - Velocity leaks with time constant VELOCITY_TAU_S so accelerometer bias
 *   cannot accumulate into unbounded speed.
 * - When an EMA of the horizontal acceleration stays below STILL_ACCEL_MS2
 *   the device is treated as still and velocity is bled off.
 * - Absolute position uncertainty grows while integrating and shrinks on fix
 *   corrections.
 */
class InsEngine(context: Context) : SensorEventListener {
    data class InsPosition(
        val lat: Double,
        val lon: Double,
        /** Estimated 1-sigma horizontal uncertainty in metres. */
        val sigmaM: Double,
        /** Current speed magnitude in m/s. */
        val speedMs: Double,
        val corrections: Int,
    )

    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Either sensor may be absent. Without the rotation vector, hasRot stays false and nothing is
     * integrated.
     */
    private val rotSensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accSensor = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)

    /**
     * The matrix maps device axes to East, North, Up. Rows 0 and 1 give the East and North
     * components used in integrate.
     */
    private val rot = FloatArray(9)
    private var hasRot = false
    private var lastNs = 0L

    // ENU local frame
    private var anchorLat = 0.0
    private var anchorLon = 0.0
    private var east = 0.0
    private var north = 0.0
    private var ve = 0.0
    private var vn = 0.0
    private var sigmaM = 0.0
    private var corrections = 0
    private var anchored = false
    private val lock = Any()

    val isAnchored: Boolean
        get() = synchronized(lock) { anchored }

    fun start() {
        rotSensor?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        accSensor?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stop() {
        sm.unregisterListener(this)
        synchronized(lock) {
            anchored = false
            hasRot = false
            lastNs = 0L
        }
    }

    /** Anchor (or re-anchor) the local frame at an absolute fix. Velocity zeroes. */
    fun anchor(lat: Double, lon: Double, accuracyM: Double) {
        synchronized(lock) {
            anchorLat = lat
            anchorLon = lon
            east = 0.0; north = 0.0; ve = 0.0; vn = 0.0
            sigmaM = accuracyM.coerceAtLeast(3.0)
            corrections = 0
            anchored = true
            lastNs = 0L // avoid integrating the gap until first sensor event
        }
    }

    /**
     * Fold an absolute fix into the position estimate: blend the position with
     * a Kalman gain and scale velocity down by half that gain.
     */
    fun correct(lat: Double, lon: Double, accuracyM: Double) {
        synchronized(lock) {
            if (!anchored) return
            val mPerLat = 111_320.0
            // Flat-earth projection around the anchor uses 111,320 m per degree, with longitude
            // scaled by the cosine of the anchor latitude. position() inverts the same scale.
            val mPerLon = 111_320.0 * Math.cos(Math.toRadians(anchorLat))
            val me = (lon - anchorLon) * mPerLon
            val mn = (lat - anchorLat) * mPerLat
            // Flooring fix accuracy at 20 m keeps k below 1, which caps how far one fix can pull
            // the estimate.
            val acc = accuracyM.coerceAtLeast(20.0)
            // Sigma 30 m and accuracy 20 m give k = 900 / 1300 ≈ 0.69. The estimate moves 69%
            // toward the fix, velocity keeps about 65%, and sigma drops to about 16.6 m.
            val k = (sigmaM * sigmaM) / (sigmaM * sigmaM + acc * acc)
            east += k * (me - east)
            north += k * (mn - north)
            ve *= (1.0 - 0.5 * k)
            vn *= (1.0 - 0.5 * k)
            sigmaM = (sqrt((1 - k) * sigmaM * sigmaM)).coerceAtLeast(10.0)
            corrections++
        }
    }

    fun position(): InsPosition? = synchronized(lock) {
        if (!anchored) return null
        val mPerLat = 111_320.0
        val mPerLon = 111_320.0 * Math.cos(Math.toRadians(anchorLat))
        InsPosition(
            anchorLat + north / mPerLat,
            anchorLon + east / mPerLon,
            sigmaM,
            hypot(ve, vn),
            corrections,
        )
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rot, event.values)
                hasRot = true
            }
            Sensor.TYPE_LINEAR_ACCELERATION -> integrate(event)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun integrate(event: SensorEvent) {
        synchronized(lock) {
            if (!anchored || !hasRot) return
            // The first sample after anchor or stop only seeds the timestamp; nothing is
            // integrated until a second one arrives.
            if (lastNs == 0L) { lastNs = event.timestamp; return }
            val dt = (event.timestamp - lastNs) / 1e9
            lastNs = event.timestamp
            // Gaps over 0.5 s and non-increasing timestamps are skipped, but lastNs has already
            // advanced, so integration resumes from this sample.
            if (dt <= 0.0 || dt > 0.5) return

            val ax = event.values[0]
            val ay = event.values[1]
            val az = event.values[2]
            // Project linear acceleration onto East and North; its horizontal
            // magnitude feeds the stillness metric.
            val ae = rot[0] * ax + rot[1] * ay + rot[2] * az
            val an = rot[3] * ax + rot[4] * ay + rot[5] * az
            val aMag = hypot(ae.toDouble(), an.toDouble())

            // Smoothed horizontal acceleration, so a brief tap doesn't count
            // as movement.
            emaAccel = EMA_A * emaAccel + 0.1 * aMag

            // At a 20 ms step, exp(−0.02 / 12) ≈ 0.9983. Without new acceleration, velocity falls
            // to 1/e after 12 s.
            val damp = exp(-dt / VELOCITY_TAU_S)
            ve = (ve + ae * dt) * damp
            vn = (vn + an * dt) * damp
            // While the EMA says the device is still, bleed velocity off by
            // half per sample.
            if (emaAccel < STILL_ACCEL_MS2) {
                ve *= 0.5
                vn *= 0.5
            }
            // Clamp speed to MAX_SPEED_MS.
            val sp = hypot(ve, vn)
            if (sp > MAX_SPEED_MS) {
                ve *= MAX_SPEED_MS / sp
                vn *= MAX_SPEED_MS / sp
            }
            east += ve * dt
            north += vn * dt
            // Sigma grows by 0.6 m/s plus 5% of speed, so 1.1 m per second at 10 m/s, capped at
            // SIGMA_MAX_M.
            sigmaM = (sigmaM + (0.05 * sp + SIGMA_RATE_MS) * dt).coerceAtMost(SIGMA_MAX_M)
        }
    }

    /**
     * This starts at 0 and is not reset by anchor or stop. EMA_A and 0.1 sum to 1, so a steady 0.5
     * m/s² first exceeds STILL_ACCEL_MS2 on the third sample (0.5 · (1 − 0.9³) ≈ 0.136).
     */
    private var emaAccel = 0.0

    companion object {
        /** Horizontal-accel EMA below this = device is treated as still: velocity is halved each sample. */
        private const val STILL_ACCEL_MS2 = 0.12
        private const val EMA_A = 0.9
        private const val MAX_SPEED_MS = 67.0 // ~240 km/h
        /** Velocity leakage time constant, so accel bias can never integrate
         *  into unbounded speed. */
        private const val VELOCITY_TAU_S = 12.0
        /** Sigma growth rate at standstill; a speed-proportional term is added. */
        private const val SIGMA_RATE_MS = 0.6
        private const val SIGMA_MAX_M = 3_000.0
    }
}
