/*
 * Checks InsEngine on Robolectric: how a correction moves position and sigma, and that linear
 * acceleration, turned into east-north-up by a rotation vector, moves the position. The second
 * test adds shadow sensors before starting the engine, then pushes events straight to its
 * listeners.
 */
package com.selnemex.celllocator

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class InsEngineTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val metresNorth = 1.0 / 111_320.0

    @Test
    fun correctPullsTowardTheFixAndShrinksSigmaToItsFloor() {
        val ins = InsEngine(ctx)
        ins.anchor(0.0, 0.0, 100.0)
        // Equal 100 m sigmas weigh the anchor and the fix alike, so the fix 100 m north pulls the
        // position to 50 m and the variance to 10000·10000/20000 = 5000.
        ins.correct(100 * metresNorth, 0.0, 100.0)
        val p = ins.position()!!
        assertEquals(50.0, p.lat / metresNorth, 1e-6)
        assertEquals(Math.sqrt(5_000.0), p.sigmaM, 1e-9)
        // Twenty 20 m fixes cannot take sigma below 10 m; the count of 21 includes the first
        // correction.
        repeat(20) { ins.correct(0.0, 0.0, 20.0) }
        assertEquals(10.0, ins.position()!!.sigmaM, 0.0)
        assertEquals(21, ins.position()!!.corrections)
    }

    @Test
    fun linearAccelerationMovesThePosition() {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
        shadowOf(sm).addSensor(rotation)
        shadowOf(sm).addSensor(accel)
        val ins = InsEngine(ctx)
        ins.start()
        ins.anchor(0.0, 0.0, 10.0)
        fun send(sensor: Sensor, ns: Long, vararg v: Float) = shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(ns).setValues(v).build())
        send(rotation, 0, 0f, 0f, 0f, 1f) // device axes = East, North, Up
        for (i in 0..20) send(accel, i * 100_000_000L, 0f, 2f, 0f) // 2 m/s² north for 2 s
        val p = ins.position()!!
        // 2 m/s² for 2 s integrates to about 4 m and 4 m/s, so these bounds are loose.
        assertTrue("moved ${p.lat / metresNorth} m", p.lat / metresNorth > 2.0)
        assertEquals(0.0, p.lon, 1e-9)
        assertTrue(p.speedMs > 1.0)
    }
}
