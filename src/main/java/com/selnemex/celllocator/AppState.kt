/*
 * Holds the latest reading, a running flag and a sample count as read-only StateFlows that
 * observers collect, while only this object's methods change them.
 */
package com.selnemex.celllocator

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide holder for the latest reading, the running flag and the sample count.
 */
object AppState {
    private val _reading = MutableStateFlow<Reading?>(null)
    val reading: StateFlow<Reading?> = _reading

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running

    private val _sampleCount = MutableStateFlow(0)
    val sampleCount: StateFlow<Int> = _sampleCount

    /**
     * Each call replaces the reading and adds one to the count, which only resetCount sets back to
     * zero.
     */
    fun publish(reading: Reading) {
        _reading.value = reading
        _sampleCount.value = _sampleCount.value + 1
    }

    fun setRunning(running: Boolean) {
        _running.value = running
    }

    fun resetCount() {
        _sampleCount.value = 0
    }
}
