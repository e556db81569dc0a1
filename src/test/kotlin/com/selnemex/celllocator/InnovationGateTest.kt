package com.selnemex.celllocator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InnovationGateTest {
    /**
     * At 111,195 m per degree of latitude.
     */
    private val km5 = 5_000.0 / 111_195.0 // 5 km north, in degrees of latitude

    /** A still track: one fix at [firstS] and one at 250 s, both at the origin. */
    private fun gate(firstS: Long) = InnovationGate().apply {
        update(firstS * 1000, 0.0, 0.0, 10.0)
        update(250_000, 0.0, 0.0, 10.0)
    }

    @Test
    fun softSpikesAreConfirmedAfterTwoAndAHardSpikeResetsTheStreak() {
        val g = gate(firstS = 100)
        val held = g.update(310_000, km5, 0.0, 10.0) // out of reach of the last fix, within reach of the first
        assertTrue(held.discarded)
        assertEquals(0.0, held.lat, 0.0)
        // The held fix reports the jump, about 5 km, as its accuracy.
        assertEquals(5_000.0, held.accuracyM, 1.0)
        // A second soft spike in a row is confirmed and accepted.
        assertFalse(g.update(315_000, km5, 0.0, 10.0).discarded)

        val h = gate(firstS = 100)
        assertTrue(h.update(310_000, km5, 0.0, 10.0).discarded)
        // This hard spike resets the streak, so the next soft spike counts as the first again.
        assertTrue(h.update(312_000, 10.0, 0.0, 10.0).discarded) // out of reach of every fix
        assertTrue(h.update(315_000, km5, 0.0, 10.0).discarded)
    }

    @Test
    fun fixesOlderThanTheHistoryWindowNoLongerVouchForASpike() {
        val g = gate(firstS = 0) // the first fix leaves the 300 s window before 310 s
        assertTrue(g.update(310_000, km5, 0.0, 10.0).discarded)
        assertTrue(g.update(315_000, km5, 0.0, 10.0).discarded)
    }
}
