/*
 * Synthesizes short 16-bit mono PCM clips in memory and plays each one through its own static
 * AudioTrack on a background coroutine. The public methods build a sample array from sineTone,
 * silence and concat, then hand it to playSamples, which suspends for the clip's length before it
 * frees the track. Every launch shares one scope, so release stops them all. Clips launched by
 * separate calls may overlap, while playForErrorThenNewCells plays its two clips in order.
 */
package com.selnemex.celllocator

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin

/**
 * Short sound feedback derived from an error value —
 * no speech synthesis, just a tone that rises in pitch as the error is lower.
 */
class AudioFeedback {

    /**
     * SupervisorJob keeps one failed playback from cancelling the scope, and Dispatchers.Default
     * keeps the synthesis work off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val sampleRate = 44100

    // Map error to pitch: 0 m -> high, >=maxErrorM -> low.
    private val maxErrorM = 1000.0
    /**
     * Endpoints of the pitch range: 0 m gives 1200 Hz, and maxErrorM or more gives 320 Hz.
     */
    private val highFreq = 1200.0
    private val lowFreq = 320.0

    /**
     * Each call starts its own coroutine, so rapid calls can sound at the same time.
     */
    fun playForError(errorM: Double?) {
        scope.launch { playSamples(errorSamples(errorM)) }
    }

    /** Short three-note chime for newly discovered cell sites. */
    fun playNewCells() {
        scope.launch { playSamples(newCellsSamples()) }
    }

    /**
     * Both clips run in a single coroutine, so the chime starts only after the error tone and its
     * trailing wait, plus a 90 ms gap.
     */
    fun playForErrorThenNewCells(errorM: Double?, playDiscovery: Boolean) {
        scope.launch {
            playSamples(errorSamples(errorM))
            if (!playDiscovery) return@launch
            delay(90)
            playSamples(newCellsSamples())
        }
    }

    /**
     * Once the scope is cancelled, later launches never run, and a clip in progress is interrupted
     * at its delay, while its finally block still releases the track.
     */
    fun release() {
        scope.cancel()
    }

    private fun errorSamples(errorM: Double?): ShortArray =
        if (errorM == null) {
            // A missing error plays two low 280 Hz beeps 70 ms apart, which sounds different from
            // any single tone.
            concat(sineTone(280.0, 140), silence(70), sineTone(280.0, 140))
        } else {
            val e = errorM.coerceIn(0.0, maxErrorM)
            // Linear mapping, for example 500 m gives 1200 - 0.5 * 880 = 760 Hz.
            val freq = highFreq - (e / maxErrorM) * (highFreq - lowFreq)
            sineTone(freq, 200)
        }

    private fun newCellsSamples(): ShortArray =
        concat(
            sineTone(660.0, 90),
            silence(35),
            sineTone(880.0, 90),
            silence(35),
            sineTone(1175.0, 140),
        )

    private fun sineTone(freq: Double, ms: Int): ShortArray {
        // Sample count, for example 200 ms at 44100 Hz gives 8820 samples.
        val n = sampleRate * ms / 1000
        val out = ShortArray(n)
        val edge = (sampleRate * 0.012).toInt().coerceAtLeast(1)
        for (i in 0 until n) {
            // 12 ms linear fade-in/out per tone to avoid clicks at note boundaries.
            val amp = when {
                i < edge -> i.toDouble() / edge
                // The fade-out falls to 1/edge at the last sample, mirroring the ramp at the
                // start.
                i > n - edge -> (n - i).toDouble() / edge
                else -> 1.0
            }
            // The 0.6 gain caps peaks near 19660, which leaves headroom below the 16-bit limit.
            val v = sin(i * 2.0 * PI * freq / sampleRate) * amp * 0.6
            out[i] = (v * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    /**
     * A zero-filled array plays as silence.
     */
    private fun silence(ms: Int) = ShortArray(sampleRate * ms / 1000)

    private fun concat(vararg arrays: ShortArray): ShortArray {
        val total = arrays.sumOf { it.size }
        val out = ShortArray(total)
        var offset = 0
        for (a in arrays) {
            // Arrays are copied back to back in argument order.
            System.arraycopy(a, 0, out, offset, a.size)
            offset += a.size
        }
        return out
    }

    private suspend fun playSamples(data: ShortArray) {
        // Skips creating a track when there is nothing to play.
        if (data.isEmpty()) return
        // In static mode the buffer must hold the whole clip, at two bytes per 16-bit sample.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(data.size * 2)
            .build()
        try {
            // Static mode requires the data to be written before play().
            track.write(data, 0, data.size)
            track.play()
            // For example, 8820 samples gives 200 ms, and the extra 80 ms lets output finish
            // before stop.
            val durationMs = data.size.toLong() * 1000 / sampleRate
            delay(durationMs + 80)
        } finally {
            // A failure in stop() is swallowed so that release() always runs and frees the native
            // track.
            runCatching { track.stop() }
            track.release()
        }
    }
}
