package com.selnemex.celllocator

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Tiny Android TTS wrapper for after-scan speech.
 *
 * Speaks the geolocation error in metres, kilometres, or "no fix", plus the
 * confidence as a percent and the number of cells. Initialisation is async; if
 * TTS isn't ready by the time speak() is called the utterance is dropped (silently).
 */
class SpeechFeedback(context: Context) {
    /**
     * Becomes true only from the init callback. Until then every speak call returns without saying
     * anything.
     */
    private var ready = false
    private val tts = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) ready = true
    }

    fun speakError(errorM: Double?, confidence: Double? = null, cellCount: Int? = null) {
        if (!ready) return
        val sb = StringBuilder()
        sb.append(phrase(errorM))
        // Confidence is spoken only together with a fix. With a null error it is ignored.
        if (confidence != null && errorM != null) {
            // For example, 0.826 is spoken as 83 percent.
            val pct = (confidence * 100).roundToInt()
            sb.append(", confidence $pct percent")
        }
        if (cellCount != null && cellCount > 0) {
            sb.append(", ").append(plural(cellCount, "cell"))
        }
        // QUEUE_FLUSH cuts off whatever is still playing, including queued navigation clauses.
        tts.speak(sb.toString(), TextToSpeech.QUEUE_FLUSH, null, "cell_error")
    }

    /**
     * Speaks the bearing and distance as one short clause, queued after any
     * utterance already playing.
     */
    fun speakNavigation(bearingDeg: Int, distM: Double) {
        if (!ready) return
        val dist = when {
            distM >= 10_000 -> plural((distM / 1000).roundToInt(), "kilometre")
            distM >= 1_000 -> {
                // One decimal; exactly "1.0" is spoken as the singular.
                val s = String.format(Locale.US, "%.1f", distM / 1000)
                if (s == "1.0") "1 kilometre" else "$s kilometres"
            }
            distM >= 100 -> plural((distM / 10).roundToInt() * 10, "metre")
            else -> plural(distM.roundToInt(), "metre")
        }
        tts.speak("Bearing $bearingDeg degrees, $dist", TextToSpeech.QUEUE_ADD, null, "nav_info")
    }

    private fun phrase(errorM: Double?): String = when {
        errorM == null -> "no fix"
        // At 10 km and above, whole kilometres: 12400 m is spoken as "12 kilometres".
        errorM >= 10_000 -> plural((errorM / 1000).roundToInt(), "kilometre")
        errorM >= 1_000 -> {
            // One decimal; exactly "1.0" is spoken as the singular.
            val s = String.format(Locale.US, "%.1f", errorM / 1000)
            if (s == "1.0") "1 kilometre" else "$s kilometres"
        }
        // From 100 m up to 1 km, rounded to the nearest ten: 347 m is spoken as "350 metres".
        errorM >= 100 -> plural((errorM / 10).roundToInt() * 10, "metre")
        else -> plural(errorM.roundToInt(), "metre")
    }

    /**
     * Only exactly 1 takes the singular; 0 is spoken as "0 metres".
     */
    private fun plural(n: Int, unit: String): String =
        if (n == 1) "1 $unit" else "$n ${unit}s"

    fun release() {
        // Failures from shutdown() are ignored.
        runCatching { tts.shutdown() }
    }
}
