package com.selnemex.celllocator

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Track-and-hold innovation gate: a fix is discarded when it is further from
 * the last accepted fix than is reachable at up to V_MAX_MS, allowing for both
 * fix accuracies as well as a fixed margin (never less than MIN_GATE_M).
 *
 * A rejected fix that is still reachable from some sample in the recent
 * history (HISTORY_MS) counts as a soft spike; CONFIRM_N consecutive soft
 * spikes are accepted. A fix reachable from no sample is a hard spike and
 * resets that streak. While a fix is discarded, the last accepted position is
 * returned with its accuracy widened to cover the jump.
 */
class InnovationGate {
    private data class Sample(val timeMs: Long, val lat: Double, val lon: Double, val accuracyM: Double)
    data class Result(val lat: Double, val lon: Double, val accuracyM: Double, val discarded: Boolean)
    private enum class Plausibility { OK, SOFT_SPIKE, HARD_SPIKE }

    private val history = ArrayDeque<Sample>()
    private var softRejectStreak = 0

    fun reset() {
        history.clear()
        softRejectStreak = 0
    }

    fun update(timeMs: Long, lat: Double, lon: Double, accuracyM: Double,
               confidence: Double = 1.0): Result {
        prune(timeMs)
        // There is nothing within HISTORY_MS to gate against, so the fix is accepted unchecked.
        if (history.isEmpty()) return accept(timeMs, lat, lon, accuracyM)

        when (classify(timeMs, lat, lon, accuracyM)) {
            Plausibility.OK -> return accept(timeMs, lat, lon, accuracyM)
            Plausibility.SOFT_SPIKE -> {
                // With CONFIRM_N = 2, the second consecutive soft spike is accepted; every
                // accepted fix resets the streak.
                softRejectStreak++
                if (softRejectStreak >= CONFIRM_N) return accept(timeMs, lat, lon, accuracyM)
            }
            Plausibility.HARD_SPIKE -> softRejectStreak = 0
        }

        val last = history.last()
        val jumpM = haversineM(last.lat, last.lon, lat, lon)
        // Accuracy widens to the largest of the held accuracy, the jump and the new accuracy, so
        // 30, 800 and 50 m give 800 m.
        val heldAccuracy = max(last.accuracyM, max(jumpM, accuracyM))
        return Result(last.lat, last.lon, heldAccuracy, discarded = true)
    }

    private fun classify(timeMs: Long, lat: Double, lon: Double, accuracyM: Double): Plausibility {
        val last = history.last()
        // A fix stamped before the sample gets dt 0, not a negative reach.
        val dtLast = max(0L, timeMs - last.timeMs) / 1000.0
        val jumpLast = haversineM(last.lat, last.lon, lat, lon)
        val gateLast = gateM(dtLast, accuracyM, last.accuracyM)
        if (jumpLast <= gateLast) return Plausibility.OK

        val reachableFromHistory = history.any {
            val dt = max(0L, timeMs - it.timeMs) / 1000.0
            haversineM(it.lat, it.lon, lat, lon) <= gateM(dt, accuracyM, it.accuracyM)
        }
        return if (reachableFromHistory) Plausibility.SOFT_SPIKE else Plausibility.HARD_SPIKE
    }

    /**
     * The gate radius is the larger of 2.5 times the worse accuracy and V_MAX_MS per elapsed
     * second plus MARGIN_M. With dt 10 s and accuracies 40 and 20 m, that is max(100, 870) = 870
     * m.
     */
    private fun gateM(dtS: Double, accNew: Double, accOld: Double): Double {
        val accBound = ACC_MULT * max(accNew, max(accOld, MIN_ACC_M))
        val speedBound = V_MAX_MS * dtS + MARGIN_M
        return max(MIN_GATE_M, max(accBound, speedBound))
    }

    private fun accept(timeMs: Long, lat: Double, lon: Double, accuracyM: Double): Result {
        history.addLast(Sample(timeMs, lat, lon, accuracyM))
        prune(timeMs)
        softRejectStreak = 0
        return Result(lat, lon, accuracyM, discarded = false)
    }

    private fun prune(nowMs: Long) {
        val cutoff = nowMs - HISTORY_MS
        // This removes only from the front, so it relies on samples arriving in time order.
        while (history.isNotEmpty() && history.first().timeMs < cutoff) history.removeFirst()
    }

    companion object {
        private const val V_MAX_MS = 67.0
        private const val MIN_GATE_M = 150.0
        private const val MARGIN_M = 200.0
        private const val ACC_MULT = 2.5
        private const val MIN_ACC_M = 1.0
        const val HISTORY_MS = 300_000L
        private const val CONFIRM_N = 2

        fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6_371_000.0
            val p1 = Math.toRadians(lat1)
            val p2 = Math.toRadians(lat2)
            val dPhi = Math.toRadians(lat2 - lat1)
            val dLmb = Math.toRadians(lon2 - lon1)
            val a = sin(dPhi / 2) * sin(dPhi / 2) +
                cos(p1) * cos(p2) * sin(dLmb / 2) * sin(dLmb / 2)
            // Clamping to 1 keeps rounding from pushing asin outside its domain, which would give
            // NaN.
            return 2 * r * asin(min(1.0, sqrt(a)))
        }
    }
}
