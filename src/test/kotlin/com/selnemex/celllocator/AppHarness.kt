package com.selnemex.celllocator

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.media.AudioTrack
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selnemex.locatorstub.LocatorStandIn
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper

/**
 * Robolectric's AudioTrack does not implement static short[] writes (the host's gap): this shadow
 * takes them, and records each write's size so a test can tell which sounds played.
 */
@Implements(AudioTrack::class)
class PlayableAudioTrack : ShadowAudioTrack() {
    /**
     * Returning the full size reports every sample as written, so playback goes ahead.
     */
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        writes.add(size)
        return size
    }

    companion object {
        val writes = CopyOnWriteArrayList<Int>()
        /**
         * 0.2 s × 44,100 samples/s = 8820.
         */
        const val ERROR_TONE = 8820 // 200 ms at 44.1 kHz
        /**
         * Each part's sample count is truncated on its own: 3969 + 1543 + 3969 + 1543 + 6174 =
         * 17198, not the 17199 of the whole 390 ms.
         */
        const val NEW_CELLS_CHIME = 17198 // 90 + 35 + 90 + 35 + 140 ms
    }
}

/**
 * Runs MainActivity as the launcher does, pointed through its URL setting at a locator stand-in,
 * with the device's part (cells, GPS fix, location permission) fed through Robolectric's shadows.
 */
class AppHarness(permissions: List<String> = listOf("learn"), apkVersion: String? = null) : AutoCloseable {
    val app: Context = RuntimeEnvironment.getApplication()
    val service = LocatorStandIn(permissions, apkVersion)
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    /** Two LTE cells: a serving one and a neighbour. */
    val cells = listOf(lte(1001, -90, true), lte(1002, -105, false))

    /**
     * AppState and the recorded writes outlive a harness, so each harness resets them or counts
     * leak between tests.
     */
    init {
        AppState.setRunning(false)
        AppState.resetCount()
        PlayableAudioTrack.writes.clear()
        // Granted by default; a test that needs a refusal denies it after construction.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Prefs.setBaseUrl(app, service.baseUrl)
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Every cell scan the app makes returns these two cells.
        shadowOf(tm).setAllCellInfo(cells.map { it.second })
    }

    /**
     * Pairs the CellRecord the app should derive with the CellInfo the shadow hands out, built
     * from the same values.
     */
    private fun lte(ci: Int, rsrp: Int, registered: Boolean) = CellRecord("LTE", registered, 262, 1, 4711,
        ci.toLong(), 17, 6300, rsrp, -10, null) to CellInfoLteBuilder.newBuilder().setRegistered(registered)
        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setTac(4711).setCi(ci)
            .setPci(17).setEarfcn(6300).build())
        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).build())
        .build()

    /** Teaches the service the harness's cells at a place, as another collector would. */
    fun seed(lat: Double, lon: Double) {
        // Registers a separate collector, so the app's own identity is left alone.
        val token = (ApiClient.register(service.baseUrl) as RegisterResult.Success).token
        ApiClient.locate(service.baseUrl, ScanCsv.build(cells.map { it.first }), LearnFix(lat, lon, null, null), token)
    }

    /** Delivers a GPS fix to whoever listens to the GPS provider. */
    fun gps(lat: Double, lon: Double, accuracyM: Float = 5f) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = accuracyM; time = System.currentTimeMillis()
        })
        // Runs the listener callbacks posted to the main looper.
        ShadowLooper.idleMainLooper()
    }

    /** The usual scene: the cells learned 111 m north of a GPS fix at 52.52, 13.40; the app started there. */
    fun launchAtFix(): MainActivity {
        // Seeded before launch, so the first cycle already finds learned cells.
        seed(52.521, 13.40)
        // The fix comes after launch, once the activity listens to the GPS provider.
        return launch().also { gps(52.52, 13.40) }
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { controllers += it }
        .setup().get()

    /**
     * Throws if the activity was not launched through this harness.
     */
    fun destroy(a: MainActivity) = controllers.first { it.get() === a }.pause().stop().destroy().also { controllers.remove(it) }

    /** Idles the main looper until the condition holds (network calls run on other threads). */
    fun waitFor(what: String, condition: () -> Boolean) {
        // A 10 s deadline.
        val end = System.nanoTime() + 10_000_000_000L
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            // The condition is checked before the deadline, so a condition met at the deadline
            // still passes.
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** Presses start/stop. The first cycle runs at once; it is waited for. */
    fun startRun(a: MainActivity) {
        a.findViewById<View>(R.id.startStopBtn)!!.performClick()
        waitFor("the first cycle") { AppState.sampleCount.value == 1 }
    }

    /** Lets one interval pass and waits for the next cycle. */
    fun nextCycle() {
        val n = AppState.sampleCount.value
        // Advancing the main looper by one interval fires the next scheduled cycle.
        ShadowLooper.idleMainLooper(Prefs.intervalS(app) * 1000L, java.util.concurrent.TimeUnit.MILLISECONDS)
        waitFor("cycle ${n + 1}") { AppState.sampleCount.value == n + 1 }
    }

    fun text(a: MainActivity, id: Int): String = a.findViewById<TextView>(id)!!.text.toString()

    /** What the screen shows: every visible text, top to bottom. */
    fun screen(a: MainActivity): String {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // Views that are not visible are skipped with their children, so hidden panels add no
            // text.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out.joinToString("\n")
    }

    override fun close() {
        // Iterates over a copy because destroy removes from controllers.
        controllers.toList().forEach { destroy(it.get()) }
        service.close()
    }

}
