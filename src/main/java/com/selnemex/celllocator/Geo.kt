/*
 * Spherical-Earth helpers that compute distance and initial bearing between two latitude/longitude
 * points given in degrees.
 */
package com.selnemex.celllocator

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {

    /** Great-circle distance in metres. */
    fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius. Results assume a sphere, so they differ slightly from ellipsoidal
        // distances.
        val r = 6_371_000.0
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dPhi = Math.toRadians(lat2 - lat1)
        val dLam = Math.toRadians(lon2 - lon1)
        val a = sin(dPhi / 2) * sin(dPhi / 2) +
            cos(p1) * cos(p2) * sin(dLam / 2) * sin(dLam / 2)
        // min(1.0, …) clamps rounding overshoot so asin never gets an argument above 1, which
        // would return NaN for near-antipodal points.
        return 2 * r * asin(min(1.0, sqrt(a)))
    }

    /** Initial great-circle bearing from the first point to the second, in degrees clockwise from north (0..360). */
    fun initialBearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dLam = Math.toRadians(lon2 - lon1)
        val y = sin(dLam) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dLam)
        // atan2 returns -180..180. Adding 360 and taking the remainder maps, for example, -90 (due
        // west) to 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }
}
