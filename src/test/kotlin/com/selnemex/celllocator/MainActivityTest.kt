/*
 * Drives MainActivity through AppHarness as a user would, against a fresh LocatorStandIn, one
 * feature per test. The harness grants location permission, supplies two LTE cells and points the
 * URL setting at the service; PlayableAudioTrack records the size of each write, so sounds are
 * told apart by length. Network calls finish on other threads, so assertions after them go through
 * waitFor, and further run cycles come only from idling the looper by one interval.
 */
package com.selnemex.celllocator

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import com.selnemex.locatorstub.LocatorStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** The app's features, each started as a user starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayableAudioTrack::class])
class MainActivityTest {
    private var h = AppHarness()

    @After
    fun close() = h.close()

    private fun collector(a: MainActivity) = h.text(a, R.id.collectorText)

    /** The app's text to speech, once its engine has said it is ready. */
    private fun speechReady() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        .also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }

    @Test
    fun appStartRegistersThenFetchesTheProfileAndShowsFailures() {
        // With the permission denied, launch must still request it, and registration must still go
        // ahead.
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

        // A second launch reuses the stored collector id and token and fetches the profile rather
        // than registering again.
        val again = h.launch()
        h.waitFor("the profile") { collector(again).contains("permissions") }
        assertEquals(id, Prefs.collectorId(again))
        assertEquals(token, Prefs.token(again))
        h.destroy(again)

        // With a blank URL the collector line must show the failure message in place of an
        // identity.
        Prefs.setBaseUrl(h.app, "")
        val blank = h.launch()
        h.waitFor("the failure") { collector(blank) == "Collector: No service URL set" }
    }

    @Test
    fun aRunShowsCellsGpsEstimateAndCountThenStops() {
        // Cells are learned at 52.521 and GPS reports 52.52, 13.40, so every estimate lands about
        // 111 m north of GPS.
        val a = h.launchAtFix()
        h.startRun(a)
        // Two samples: the cycle run on start, plus one after an interval.
        h.nextCycle()
        println(h.screen(a))
        assertEquals("Running · 2 samples · Located (weighted_centroid)", h.text(a, R.id.statusText))
        assertEquals("GPS 52.520000, 13.400000 ±5 m", h.text(a, R.id.gpsText))
        assertTrue(h.text(a, R.id.cellsText).startsWith("Serving LTE 262-1 TAC 4711 CID 1001 PCI 17 -90 dBm\nNeighbours: 1"))
        // Both cells sit at one point, so the weighted spread is 0 and the accuracy is the
        // service's 50 m floor; 2 of 2 scanned cells known gives 100%.
        assertEquals("Estimate 52.521000, 13.400000 ±50 m · confidence 100% · 2 cells · weighted_centroid · error 111 m",
            h.text(a, R.id.estimateText))

        a.findViewById<View>(R.id.startStopBtn)!!.performClick()
        // At the default 15 s interval a minute of idling would run four more cycles, so an
        // unchanged count of 2 shows the run stopped.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("Stopped · 2 samples · Located (weighted_centroid)", h.text(a, R.id.statusText))
        assertEquals("Start", h.text(a, R.id.startStopBtn))
    }

    @Test
    fun learningShowsThePillAndChimesAndNeedsThePermission() {
        Prefs.setLearnEnabled(h.app, true)
        val a = h.launch()
        // Waiting for canLearn makes sure the profile granting learn has arrived before the run.
        h.waitFor("registration") { Prefs.canLearn(a) }
        h.gps(52.52, 13.40)
        h.startRun(a)
        // The service has never seen these cells, so the first learning locate reports both as
        // new.
        assertEquals("Learned · 2 new cells", h.text(a, R.id.learnPill))
        h.waitFor("the chime") { PlayableAudioTrack.writes.size == 2 }
        // Write sizes identify the sounds: the error tone comes first, then the new-cells chime.
        assertEquals(listOf(PlayableAudioTrack.ERROR_TONE, PlayableAudioTrack.NEW_CELLS_CHIME), PlayableAudioTrack.writes)
        // Closed by hand because h is replaced next; the @After close then stops the new harness.
        h.close()

        // With no permissions the service skips learning, and with no cell learned by anyone the
        // locate itself fails.
        h = AppHarness(permissions = emptyList())
        Prefs.setLearnEnabled(h.app, true)
        val denied = h.launch()
        h.waitFor("registration") { collector(denied).contains("permissions: none") }
        h.gps(52.52, 13.40)
        h.startRun(denied)
        assertEquals("Learning: no learn permission", h.text(denied, R.id.learnPill))
        // A failed locate still counts as a sample.
        assertEquals("Running · 1 samples · No learned cell matched the 2 scanned", h.text(denied, R.id.statusText))
    }

    @Test
    fun theSpikeGateHoldsAJumpNoSpeedExplainsUnlessSwitchedOff() {
        // The cells are learned at 52.52 before launch, so the first cycle locates there.
        h.seed(52.52, 13.40)
        val a = h.launch()
        h.startRun(a)
        h.seed(53.52, 13.40) // the running mean moves ~55 km
        h.nextCycle()
        // The running mean moved from 52.52 to 53.02, which is 0.5° of latitude or 55597 m; the
        // gate holds the old position and widens its accuracy to the size of the jump.
        assertTrue(h.text(a, R.id.statusText).endsWith("Spike discarded: holding the last position ±55597 m"))
        assertTrue(h.text(a, R.id.estimateText).startsWith("Estimate 52.520000, 13.400000 ±55597 m"))

        Prefs.setSpikeGateEnabled(h.app, false)
        // With the gate off the same estimate passes: the running mean at 53.02, with the 50 m
        // floor.
        h.nextCycle()
        assertTrue(h.text(a, R.id.estimateText).startsWith("Estimate 53.020000, 13.400000 ±50 m"))
    }

    @Test
    fun deadReckoningIsAnchoredThenCorrectedAndComparedWithGps() {
        val a = h.launchAtFix()
        h.startRun(a)
        // The INS is anchored at the first estimate, 111 m north of GPS, with the estimate's 50 m
        // as σ and no correction yet.
        assertTrue(h.text(a, R.id.insText), h.text(a, R.id.insText).startsWith("INS 52.521000, 13.400000 σ 50 m · 0 corrections · error 111 m"))
        h.nextCycle()
        // The next estimate is applied as one correction; it lies at the anchor, so the error to
        // GPS stays 111 m.
        assertTrue(h.text(a, R.id.insText), h.text(a, R.id.insText).contains("· 1 corrections · error 111 m"))
    }

    @Test
    fun eachReadingAppendsARowToTheCsvLog() {
        val a = h.launchAtFix()
        h.startRun(a)
        val rows = CsvLogger.file(a).readLines()
        assertTrue(rows[0].startsWith("timestamp,"))
        // After the 50.0 accuracy comes 111.2, the estimate-to-GPS error at one decimal, then
        // confidence 1.0, 2 matched cells and the method.
        assertTrue(rows[1], rows[1].contains(",52.520000,13.400000,5.0,,52.521000,13.400000,50.0,111.2,1.0,2,weighted_centroid,"))
        assertEquals("Log: ${CsvLogger.file(a).path} · 1 rows written", h.text(a, R.id.logText))
    }

    @Test
    fun soundPlaysTheToneAndSpeechNamesErrorConfidenceAndCells() {
        Prefs.setSpeakEnabled(h.app, true)
        val a = h.launchAtFix()
        val speech = speechReady()
        h.startRun(a)
        h.waitFor("the tone") { PlayableAudioTrack.writes.isNotEmpty() }
        assertEquals(listOf(PlayableAudioTrack.ERROR_TONE), PlayableAudioTrack.writes)
        // Speech names the error in metres, the confidence in percent and the matched cell count,
        // in that order.
        assertEquals("110 metres, confidence 100 percent, 2 cells",
            speech.lastSpokenText)
    }

    private fun settings(a: MainActivity): AlertDialog {
        a.findViewById<View>(R.id.settingsBtn)!!.performClick()
        ShadowLooper.idleMainLooper()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.edit(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    private fun AlertDialog.switch(id: Int) = findViewById<CompoundButton>(id)!!

    private fun AlertDialog.ok() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun settingsLoadAndSaveEveryValueRefuseBadInputAndReRegisterOnANewUrl() {
        h.close()
        h = AppHarness(permissions = emptyList())
        val a = h.launch()
        h.waitFor("registration") { Prefs.isRegistered(a) }
        val oldId = Prefs.collectorId(a)
        val d = settings(a)
        assertEquals(h.service.baseUrl, d.findViewById<EditText>(R.id.urlInput)!!.text.toString())
        // Defaults: a 15 s interval, sound and the spike gate on, speech and the GNSS switch off.
        assertEquals("15", d.findViewById<EditText>(R.id.intervalInput)!!.text.toString())
        assertTrue(d.switch(R.id.soundSwitch).isChecked && d.switch(R.id.spikeGateSwitch).isChecked)
        assertFalse(d.switch(R.id.speakSwitch).isChecked || d.switch(R.id.gnssSwitch).isChecked)
        d.switch(R.id.learnSwitch).isChecked = true
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.learnHintText)!!.visibility)

        d.edit(R.id.intervalInput, "ten")
        d.ok()
        assertEquals("The interval must be a whole number of seconds", ShadowToast.getTextOfLatestToast())
        d.edit(R.id.intervalInput, "30")
        d.edit(R.id.navInput, "91, 0")
        d.ok()
        // Latitude 91 is out of range, so OK is refused as a whole: the dialog stays open and the
        // interval keeps its saved 15, although 30 was valid.
        assertEquals("The destination must be \"lat, lon\" in range", ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
        assertEquals(15, Prefs.intervalS(a))

        // A second service: saving its URL must register there anew and give a new collector id.
        LocatorStandIn().use { other ->
            d.edit(R.id.navInput, "")
            d.edit(R.id.urlInput, other.baseUrl)
            // Each toggle flips a default; learn stays checked from above, and the map keeps its
            // default of off.
            listOf(R.id.speakSwitch, R.id.speakNavSwitch, R.id.gnssSwitch, R.id.soundSwitch, R.id.spikeGateSwitch)
                .forEach { d.switch(it).toggle() }
            d.ok()
            assertFalse(d.isShowing)
            assertEquals(30, Prefs.intervalS(a))
            assertTrue(Prefs.speakEnabled(a) && Prefs.speakNavEnabled(a) && Prefs.gnssDisabled(a) && Prefs.learnEnabled(a))
            assertFalse(Prefs.soundEnabled(a) || Prefs.spikeGateEnabled(a) || Prefs.mapEnabled(a))
            h.waitFor("registration at the new URL") { Prefs.isRegistered(a) && Prefs.collectorId(a) != oldId }
            assertEquals(other.baseUrl, Prefs.registeredUrl(a))
        }
    }

    @Test
    fun navigationShowsSpeaksClearsAndSurvivesARestart() {
        Prefs.setSpeakNavEnabled(h.app, true)
        val a = h.launchAtFix()
        val speech = speechReady()
        settings(a).apply { edit(R.id.navInput, "52.53, 13.40") }.ok()
        assertEquals(52.53 to 13.40, Prefs.navDest(a))
        h.startRun(a)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.navPanel)!!.visibility)
        assertEquals("To 52.530000, 13.400000", h.text(a, R.id.navDestText))
        // 1.1 km matches the 0.01° north from the GPS fix at 52.52; from the estimate at 52.521 it
        // would be 1.0 km. Due north gives bearing 0.
        assertEquals("Distance 1.1 km", h.text(a, R.id.navDistText))
        assertEquals(0, a.findViewById<CompassView>(R.id.navCompass)!!.bearingDeg)
        assertEquals("Bearing 0 degrees, 1.1 kilometres",
            speech.lastSpokenText)
        h.destroy(a)

        val again = h.launch()
        assertEquals("To 52.530000, 13.400000", h.text(again, R.id.navDestText))
        again.findViewById<View>(R.id.navClearBtn)!!.performClick()
        assertEquals(View.GONE, again.findViewById<View>(R.id.navPanel)!!.visibility)
        assertNull(Prefs.navDest(again))
    }

    @Test
    fun theMapShowsCentredOnTheEstimateAndHidesWhenSwitchedOff() {
        h.seed(52.521, 13.40)
        val a = h.launch()
        val map = a.findViewById<MapView>(R.id.mapView)!!
        assertEquals(View.GONE, map.visibility)
        settings(a).apply { switch(R.id.mapSwitch).isChecked = true }.ok()
        assertEquals(View.VISIBLE, map.visibility)
        h.startRun(a)
        // The map is centred on the estimate at the seeded cells, 52.521, 13.40; this test gives
        // no GPS fix.
        assertEquals(52.521, map.mapCenter.latitude, 1e-4)
        assertEquals(13.40, map.mapCenter.longitude, 1e-4)
        settings(a).apply { switch(R.id.mapSwitch).isChecked = false }.ok()
        assertEquals(View.GONE, map.visibility)
    }

    @Test
    fun aNewerVersionIsOfferedOnceAndNeverWithinTheDayOrWhenOlder() {
        h.close()
        h = AppHarness(apkVersion = "1.15")
        val a = h.launch()
        h.waitFor("the update offer") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Version 1.15 is available; this is 1.14.", shadowOf(offer).message)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Accepting opens the service's /download/ page and records 1.15 as offered.
        assertEquals("${h.service.baseUrl}/download/", shadowOf(a).nextStartedActivity.dataString)
        assertEquals("1.15", Prefs.updatePromptedVersion(a))
        h.destroy(a)

        ShadowAlertDialog.reset()
        Prefs.setUpdateCheckAt(h.app, 0) // a day has passed: checked again, but 1.15 was offered already
        h.launch()
        // A fresh updateCheckAt shows the check ran; 1.15 was offered before, so no dialog
        // appears.
        h.waitFor("the second check") { Prefs.updateCheckAt(h.app) != 0L }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        h.close()
        h = AppHarness(apkVersion = "1.16")
        // A check a minute ago counts as within the day, so even the newer 1.16 is not offered.
        Prefs.setUpdateCheckAt(h.app, System.currentTimeMillis() - 60_000)
        h.launch()
        ShadowLooper.idleMainLooper()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        h.close()
        h = AppHarness(apkVersion = "1.13")
        h.launch()
        h.waitFor("the check") { Prefs.updateCheckAt(h.app) != 0L }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun theSurveyTipShowsOnTheFirstLearningStartOfTheDayOnly() {
        Prefs.setLearnEnabled(h.app, true)
        val a = h.launch()
        h.startRun(a)
        assertEquals("Survey tip", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        a.findViewById<View>(R.id.startStopBtn)!!.performClick()
        // Dialogs are reset after stopping, so a second start on the same day must show none.
        ShadowAlertDialog.reset()
        h.startRun(a)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
