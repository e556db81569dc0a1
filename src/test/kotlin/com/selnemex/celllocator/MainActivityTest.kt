package com.selnemex.celllocator

import android.Manifest
import android.speech.tts.TextToSpeech
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 1–12, started as a user starts them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayableAudioTrack::class])
class MainActivityTest {
    private var h = AppHarness()

    @After
    fun close() = h.close()

    private fun collector(a: MainActivity) = h.text(a, R.id.collectorText)

    @Test
    fun appStartRegistersThenFetchesTheProfileAndShowsFailures() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = h.launch()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        assertTrue(h.text(a, R.id.subtitleText).startsWith("v1.14 · ${h.service.baseUrl}"))
        h.waitFor("registration") { collector(a).contains("permissions: learn") }
        val id = Prefs.collectorId(a)
        val token = Prefs.token(a)
        assertTrue(collector(a).startsWith("Collector $id"))
        h.destroy(a)

        val again = h.launch()
        h.waitFor("the profile") { collector(again).contains("permissions") }
        assertEquals(id, Prefs.collectorId(again))
        assertEquals(token, Prefs.token(again))
        h.destroy(again)

        Prefs.setBaseUrl(h.app, "")
        val blank = h.launch()
        h.waitFor("the failure") { collector(blank) == "Collector: No service URL set" }
    }

    @Test
    fun aRunShowsCellsGpsEstimateAndCountThenStops() {
        h.seed(52.521, 13.40)
        val a = h.launch()
        h.gps(52.52, 13.40)
        h.startRun(a)
        h.nextCycle()
        println(h.screen(a))
        assertEquals("Running · 2 samples · Located (weighted_centroid)", h.text(a, R.id.statusText))
        assertEquals("GPS 52.520000, 13.400000 ±5 m", h.text(a, R.id.gpsText))
        assertTrue(h.text(a, R.id.cellsText).startsWith("Serving LTE 262-1 TAC 4711 CID 1001 PCI 17 -90 dBm\nNeighbours: 1"))
        assertEquals("Estimate 52.521000, 13.400000 ±50 m · confidence 100% · 2 cells · weighted_centroid · error 111 m",
            h.text(a, R.id.estimateText))

        a.findViewById<View>(R.id.startStopBtn)!!.performClick()
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("Stopped · 2 samples · Located (weighted_centroid)", h.text(a, R.id.statusText))
        assertEquals("Start", h.text(a, R.id.startStopBtn))
    }

    @Test
    fun learningShowsThePillAndChimesAndNeedsThePermission() {
        Prefs.setLearnEnabled(h.app, true)
        val a = h.launch()
        h.waitFor("registration") { Prefs.canLearn(a) }
        h.gps(52.52, 13.40)
        h.startRun(a)
        assertEquals("Learned · 2 new cells", h.text(a, R.id.learnPill))
        h.waitFor("the chime") { PlayableAudioTrack.writes.size == 2 }
        assertEquals(listOf(PlayableAudioTrack.ERROR_TONE, PlayableAudioTrack.NEW_CELLS_CHIME), PlayableAudioTrack.writes)
        h.close()

        h = AppHarness(permissions = emptyList())
        Prefs.setLearnEnabled(h.app, true)
        val denied = h.launch()
        h.waitFor("registration") { collector(denied).contains("permissions: none") }
        h.gps(52.52, 13.40)
        h.startRun(denied)
        assertEquals("Learning: no learn permission", h.text(denied, R.id.learnPill))
        assertEquals("Running · 1 samples · No learned cell matched the 2 scanned", h.text(denied, R.id.statusText))
    }

    @Test
    fun theSpikeGateHoldsAJumpNoSpeedExplainsUnlessSwitchedOff() {
        h.seed(52.52, 13.40)
        val a = h.launch()
        h.startRun(a)
        h.seed(53.52, 13.40) // the running mean moves ~55 km
        h.nextCycle()
        assertTrue(h.text(a, R.id.statusText).endsWith("Spike discarded: holding the last position ±55597 m"))
        assertTrue(h.text(a, R.id.estimateText).startsWith("Estimate 52.520000, 13.400000 ±55597 m"))

        Prefs.setSpikeGateEnabled(h.app, false)
        h.nextCycle()
        assertTrue(h.text(a, R.id.estimateText).startsWith("Estimate 53.020000, 13.400000 ±50 m"))
    }

    @Test
    fun deadReckoningIsAnchoredThenCorrectedAndComparedWithGps() {
        h.seed(52.521, 13.40)
        val a = h.launch()
        h.gps(52.52, 13.40)
        h.startRun(a)
        assertTrue(h.text(a, R.id.insText), h.text(a, R.id.insText).startsWith("INS 52.521000, 13.400000 σ 50 m · 0 corrections · error 111 m"))
        h.nextCycle()
        assertTrue(h.text(a, R.id.insText), h.text(a, R.id.insText).contains("· 1 corrections · error 111 m"))
    }

    @Test
    fun eachReadingAppendsARowToTheCsvLog() {
        h.seed(52.521, 13.40)
        val a = h.launch()
        h.gps(52.52, 13.40)
        h.startRun(a)
        val rows = CsvLogger.file(a).readLines()
        assertTrue(rows[0].startsWith("timestamp,"))
        assertTrue(rows[1], rows[1].contains(",52.520000,13.400000,5.0,,52.521000,13.400000,50.0,111.2,1.0,2,weighted_centroid,"))
        assertEquals("Log: ${CsvLogger.file(a).path} · 1 rows written", h.text(a, R.id.logText))
    }

    @Test
    fun soundPlaysTheToneAndSpeechNamesErrorConfidenceAndCells() {
        Prefs.setSpeakEnabled(h.app, true)
        h.seed(52.521, 13.40)
        val a = h.launch()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        h.gps(52.52, 13.40)
        h.startRun(a)
        h.waitFor("the tone") { PlayableAudioTrack.writes.isNotEmpty() }
        assertEquals(listOf(PlayableAudioTrack.ERROR_TONE), PlayableAudioTrack.writes)
        assertEquals("110 metres, confidence 100 percent, 2 cells",
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }
}
