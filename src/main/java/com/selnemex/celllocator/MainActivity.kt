/*
 * Runs the survey screen on the main thread: onCreate subscribes the views to the AppState flows,
 * then starts the identity and update checks. startRun launches a loop that calls cycle every
 * Prefs.intervalS seconds until stopRun cancels it. Each cycle reads the cells and the last GPS
 * fix, then calls ApiClient.locate on the IO dispatcher. It passes the answer through the spike
 * gate and the INS, then publishes a Reading. The render collector reacts to that Reading, and the
 * CSV log, sound, speech and navigation follow. The GPS listener, the scan window, the gate and
 * the INS are shared between runs and reset by startRun and stopRun.
 */
package com.selnemex.celllocator

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Toast
import com.selnemex.celllocator.databinding.ActivityMainBinding
import com.selnemex.celllocator.databinding.DialogSettingsBinding
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint

/**
 * The app's one screen: identity, the survey run (cells, GPS, locate, spike gate, INS, CSV log,
 * sound and speech), navigation, the map, settings and the update check.
 */
class MainActivity : Activity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var audio: AudioFeedback
    private lateinit var speech: SpeechFeedback
    private lateinit var ins: InsEngine
    private val gate = InnovationGate()
    /**
     * MainScope uses the main dispatcher, so cycles, flow collectors and view updates all run on
     * the main thread. onDestroy cancels it.
     */
    private val scope = MainScope()
    /**
     * Holds the running loop's coroutine; it is null while stopped.
     */
    private var loop: Job? = null

    /** This run's scans, newest last, kept for InnovationGate.HISTORY_MS. */
    private val scans = ArrayDeque<Pair<Long, List<CellRecord>>>()
    /**
     * gpsListener writes this on the main looper and cycle reads it; both run on the main thread.
     */
    private var lastFix: Location? = null
    /**
     * Counts rows appended by this activity instance. The shown code only ever increments it.
     */
    private var rowsWritten = 0
    private val gpsListener = LocationListener { lastFix = it }
    private val locationManager get() = getSystemService(LOCATION_SERVICE) as LocationManager

    /**
     * Lazy, so the package manager is asked once; a null versionName becomes "". The subtitle and
     * the update comparison both use it.
     */
    private val installedVersion: String by lazy {
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets osmdroid's user agent before the layout with the map view is inflated.
        Configuration.getInstance().userAgentValue = packageName
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        audio = AudioFeedback()
        speech = SpeechFeedback(this)
        ins = InsEngine(this)
        binding.insGauge.titleLabel = "INS error vs GPS"
        binding.insGauge.bandLabel = "INS sigma"
        binding.mapView.controller.setZoom(15.0)
        // The button follows AppState.running rather than loop, so it matches the shared running
        // state.
        binding.startStopBtn.setOnClickListener { if (AppState.running.value) stopRun() else startRun() }
        binding.settingsBtn.setOnClickListener { openSettings() }
        binding.navClearBtn.setOnClickListener {
            Prefs.setNavDest(this, null)
            renderNav(AppState.reading.value, speak = false)
        }
        renderSubtitle()
        renderNav(AppState.reading.value, speak = false)
        // Renders every published Reading; the null before the first publish is skipped.
        scope.launch { AppState.reading.collect { r -> r?.let { render(it) } } }
        scope.launch {
            // combine re-emits when any of the three flows changes, giving for example "Running ·
            // 12 samples · No cells visible". A null status is dropped by listOfNotNull.
            combine(AppState.running, AppState.sampleCount, AppState.reading) { running, n, r ->
                Triple(running, n, r?.status)
            }.collect { (running, n, status) ->
                binding.startStopBtn.setText(if (running) R.string.stop else R.string.start)
                binding.statusText.text = listOfNotNull(if (running) "Running" else "Stopped", "$n samples", status)
                    .joinToString(" · ")
            }
        }
        // Asks only when fine location is not granted. If it is still denied, startRun catches the
        // SecurityException and runs without GPS.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
        }
        identify()
        checkForUpdate()
    }

    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()
    }

    override fun onPause() {
        binding.mapView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // stopRun runs before scope.cancel so GPS updates are removed. scope.cancel then also ends
        // any identify or update check still in flight.
        if (AppState.running.value) stopRun()
        scope.cancel()
        audio.release()
        speech.release()
        ins.stop()
        super.onDestroy()
    }

    // --- Identity ---

    /** Registers when needed, else refreshes the permissions and keeps the stored token. */
    private fun identify() {
        // The URL, mode and token are read before launching, so the IO call uses the values from
        // this moment.
        val url = Prefs.baseUrl(this)
        val register = Prefs.needsRegistration(this)
        val token = Prefs.token(this)
        binding.collectorText.text = if (register) "Registering…" else "Collector ${Prefs.collectorId(this)}"
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // Both calls return a RegisterResult. Registration sends the device model, and the
                // profile fetch sends the stored token.
                if (register) ApiClient.register(url, Build.MODEL.orEmpty()) else ApiClient.fetchProfile(url, token)
            }
            binding.collectorText.text = when (result) {
                is RegisterResult.Success -> {
                    // Only a registration supplies a new token; a profile refresh stores the old
                    // token again with the fetched permissions.
                    Prefs.setCollector(this@MainActivity, result.collectorId, if (register) result.token else token,
                        result.permissions)
                    "Collector ${result.collectorId} · permissions: " +
                        result.permissions.joinToString(", ").ifEmpty { "none" }
                }
                is RegisterResult.Failure -> "Collector: ${result.message}"
            }
        }
    }

    // --- The run ---

    private fun startRun() {
        // Every run starts afresh: sample count, gate history, scan window and INS state.
        AppState.resetCount()
        gate.reset()
        scans.clear()
        ins.start()
        // With GNSS on, the last known GPS location seeds lastFix, so the first cycle may already
        // have a fix. Updates then arrive at most every 1000 ms, with no minimum distance.
        if (!Prefs.gnssDisabled(this)) {
            try {
                lastFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, gpsListener, mainLooper)
            } catch (_: SecurityException) {
                // No location permission: the run goes on without GPS.
            }
        }
        // Running is set before the loop starts, so the status line shows "Running" before the
        // first cycle ends.
        AppState.setRunning(true)
        // The survey tip appears at most once a day, and only while learning is enabled.
        if (Prefs.learnEnabled(this) && !Prefs.surveyTipShownToday(this)) {
            AlertDialog.Builder(this).setTitle("Survey tip")
                .setMessage("Keep GPS on and move through the area: each cell is learned where you see it.")
                .setPositiveButton(android.R.string.ok, null).show()
            Prefs.markSurveyTipShownToday(this)
        }
        // cycle and delay run back to back, so the period is the interval plus the cycle time.
        // With 5 s and a 2 s locate call, scans come about 7 s apart. Cancellation during delay or
        // the locate call ends the loop.
        loop = scope.launch {
            while (isActive) {
                cycle()
                delay(Prefs.intervalS(this@MainActivity) * 1000L)
            }
        }
    }

    private fun stopRun() {
        // Cancelling first stops any further cycle; a cycle suspended in the locate call is
        // cancelled there.
        loop?.cancel()
        loop = null
        locationManager.removeUpdates(gpsListener)
        // Clearing lastFix means no fix carries over into the next run.
        lastFix = null
        ins.stop()
        gate.reset()
        AppState.setRunning(false)
    }

    /** One scan: cells, GPS, locate, gate, INS, then publish, log, sound and speech. */
    private suspend fun cycle() {
        val now = System.currentTimeMillis()
        val cells = CellCollector.collect(getSystemService(TELEPHONY_SERVICE) as TelephonyManager)
        // gnssDisabled is checked on every cycle, so switching GNSS off in settings takes effect
        // mid-run. Accuracy and altitude are null when the Location lacks them.
        val gps = lastFix?.takeUnless { Prefs.gnssDisabled(this) }?.let {
            LearnFix(it.latitude, it.longitude, if (it.hasAccuracy()) it.accuracy else null,
                if (it.hasAltitude()) it.altitude else null)
        }
        scans.addLast(now to cells)
        // The scan just added carries time now, so it stays for any non-negative HISTORY_MS. The
        // deque therefore never empties here, and first() cannot fail.
        while (scans.first().first < now - InnovationGate.HISTORY_MS) scans.removeFirst()
        // A learning fix needs a GPS fix, learning switched on and the learn permission. Without
        // one, the whole scan window is sent instead.
        val learnFix = gps?.takeIf { Prefs.learnEnabled(this) && Prefs.canLearn(this) }
        // A learning locate sends this scan only: the fix belongs to it alone.
        val csv = if (learnFix != null) ScanCsv.build(cells) else ScanCsv.buildWindow(scans.toList(), now)
        val url = Prefs.baseUrl(this)
        val token = Prefs.token(this)
        // With no cells no request is made; the null result becomes "No cells visible".
        val result = if (cells.isEmpty()) null
            else withContext(Dispatchers.IO) { ApiClient.locate(url, csv, learnFix, token) }

        var estimate: Estimate? = null
        val status = when (result) {
            null -> "No cells visible"
            is LocateResult.Failure -> result.message
            is LocateResult.Success -> {
                estimate = result.estimate
                // held is non-null only when the gate is enabled and discards the estimate. The
                // estimate is then replaced by the held position and accuracy, while method,
                // confidence and matchedCells keep the service's values.
                val held = if (Prefs.spikeGateEnabled(this)) {
                    gate.update(now, result.estimate.lat, result.estimate.lon, result.estimate.accuracyM,
                        result.estimate.confidence).takeIf { it.discarded }
                } else null
                if (held == null) "Located (${result.estimate.method})" else {
                    estimate = result.estimate.copy(lat = held.lat, lon = held.lon, accuracyM = held.accuracyM)
                    "Spike discarded: holding the last position ±${held.accuracyM.roundToInt()} m"
                }
            }
        }
        // The service's learning report is read from either outcome; with no request, all three
        // values are null.
        val (learned, learnSkipped, newCells) = when (result) {
            is LocateResult.Success -> Triple(result.learned, result.learnSkipped, result.newCells)
            is LocateResult.Failure -> Triple(result.learned, result.learnSkipped, result.newCells)
            null -> Triple(null, null, null)
        }
        renderLearn(learnFix != null, learned, learnSkipped, newCells)

        // The first estimate anchors the INS and later ones correct it. Estimates held by the gate
        // are fed in as well.
        estimate?.let { if (ins.isAnchored) ins.correct(it.lat, it.lon, it.accuracyM) else ins.anchor(it.lat, it.lon, it.accuracyM) }
        val insPos = ins.position()
        // Without a GPS fix, both errors are null, so the gauges, sound and speech get no error.
        fun errorTo(lat: Double, lon: Double) = gps?.let { Geo.haversineM(lat, lon, it.lat, it.lon) }
        val errorM = estimate?.let { errorTo(it.lat, it.lon) }
        val reading = Reading(
            now, gps?.lat, gps?.lon, gps?.accuracyM, gps?.altitude, cells, estimate, errorM, status,
            insPos?.lat, insPos?.lon, insPos?.sigmaM, insPos?.let { errorTo(it.lat, it.lon) }, insPos?.corrections,
            newCells,
        )
        // Publishing triggers render through the collector set up in onCreate; the CSV row is
        // written after it.
        AppState.publish(reading)
        CsvLogger.append(this, reading)
        rowsWritten++
        binding.logText.text = "Log: ${CsvLogger.file(this).path} · $rowsWritten rows written"
        // A null newCells counts as 0, so no new-cell sound plays.
        if (Prefs.soundEnabled(this)) audio.playForErrorThenNewCells(errorM, (newCells ?: 0) > 0)
        if (Prefs.speakEnabled(this)) speech.speakError(errorM, estimate?.confidence, cells.size)
        renderNav(reading, speak = true)
    }

    // --- Rendering ---

    private fun renderSubtitle() {
        // An empty service URL shows "no service URL".
        binding.subtitleText.text = "v$installedVersion · ${Prefs.baseUrl(this).ifEmpty { "no service URL" }}"
    }

    private fun render(r: Reading) {
        binding.gpsText.text = when {
            r.gpsLat != null && r.gpsLon != null ->
                "GPS ${coord(r.gpsLat, r.gpsLon)}" + (r.gpsAccuracyM?.let { " ±${it.roundToInt()} m" } ?: "")
            Prefs.gnssDisabled(this) -> "GPS switched off"
            else -> "GPS: no fix"
        }
        // Without a serving cell, only "No cells" is shown, even if neighbours exist.
        binding.cellsText.text = r.servingCell?.let { s ->
            (listOf("Serving ${cellLine(s)}", "Neighbours: ${r.neighbourCells.size}") +
                r.neighbourCells.map { "  ${cellLine(it)}" }).joinToString("\n")
        } ?: "No cells"
        val e = r.estimate
        binding.estimateText.text = e?.let {
            "Estimate ${coord(it.lat, it.lon)} ±${it.accuracyM.roundToInt()} m · confidence " +
                "${(it.confidence * 100).roundToInt()}% · ${it.matchedCells} cells · ${it.method}" +
                (r.errorM?.let { err -> " · error ${err.roundToInt()} m" } ?: "")
        } ?: "No estimate"
        binding.gauge.setValues(r.errorM, e?.accuracyM, e?.confidence)
        binding.insText.text = if (r.insLat != null && r.insLon != null) {
            "INS ${coord(r.insLat, r.insLon)} σ ${r.insSigmaM?.roundToInt()} m · ${r.insCorrections} corrections" +
                (r.insErrorM?.let { " · error ${it.roundToInt()} m" } ?: "")
        } else "INS not anchored"
        binding.insGauge.setValues(r.insErrorM, r.insSigmaM)
        // The map centres on the estimate first and falls back to GPS, the opposite order to
        // renderNav. Visibility is reapplied on each render.
        val position = e?.let { it.lat to it.lon } ?: r.gpsLat?.let { lat -> r.gpsLon?.let { lat to it } }
        binding.mapView.visibility = if (Prefs.mapEnabled(this)) View.VISIBLE else View.GONE
        if (Prefs.mapEnabled(this) && position != null) {
            binding.mapView.controller.setCenter(GeoPoint(position.first, position.second))
        }
    }

    private fun renderLearn(learning: Boolean, learned: Boolean?, skipped: String?, newCells: Int?) {
        val shown = Prefs.learnEnabled(this)
        binding.learnPill.visibility = if (shown) View.VISIBLE else View.GONE
        // A skip reason from the service wins, then a successful learn, then local causes. With
        // learning on, the permission held and no fix, the pill reads "waiting for a GPS fix".
        binding.learnPill.text = when {
            skipped != null -> "Learning skipped: $skipped"
            learned == true -> "Learned · ${newCells ?: 0} new cells"
            !Prefs.canLearn(this) -> "Learning: no learn permission"
            !learning -> "Learning: waiting for a GPS fix"
            else -> "Learning: not learned"
        }
    }

    /** The navigation panel from the current position (the GPS fix, else the latest estimate). */
    private fun renderNav(r: Reading?, speak: Boolean) {
        val dest = Prefs.navDest(this)
        binding.navPanel.visibility = if (dest == null) View.GONE else View.VISIBLE
        if (dest == null) return
        binding.navDestText.text = "To ${coord(dest.first, dest.second)}"
        // GPS comes first, and the latest estimate is used only without a fix.
        val from = r?.gpsLat?.let { lat -> r.gpsLon?.let { lat to it } } ?: r?.estimate?.let { it.lat to it.lon }
        if (from == null) {
            binding.navDistText.text = "Distance: waiting for a position"
            binding.navCompass.bearingDeg = null
            return
        }
        val dist = Geo.haversineM(from.first, from.second, dest.first, dest.second)
        // The bearing is rounded, and % 360 makes a value that rounds to 360 into 0.
        val bearing = Geo.initialBearingDeg(from.first, from.second, dest.first, dest.second).roundToInt() % 360
        // From 1000 m, distance shows in km to one decimal, so 1534 m becomes "Distance 1.5 km";
        // below that, whole metres. Locale.US keeps the decimal point.
        binding.navDistText.text = if (dist >= 1000) String.format(Locale.US, "Distance %.1f km", dist / 1000)
            else "Distance ${dist.roundToInt()} m"
        binding.navCompass.bearingDeg = bearing
        if (speak && Prefs.speakNavEnabled(this)) speech.speakNavigation(bearing, dist)
    }

    /**
     * Locale.US keeps '.' as the decimal separator whatever the device locale.
     */
    private fun coord(lat: Double, lon: Double) = String.format(Locale.US, "%.6f, %.6f", lat, lon)

    private fun cellLine(c: CellRecord): String =
        "${c.radio} ${c.mcc ?: "?"}-${c.mnc ?: "?"} TAC ${c.tac ?: "?"} CID ${c.cid ?: "?"} PCI ${c.pci ?: "?"}" +
            (c.rsrp?.let { " $it dBm" } ?: "")

    // --- Settings ---

    private fun openSettings() {
        val d = DialogSettingsBinding.inflate(layoutInflater)
        d.urlInput.setText(Prefs.baseUrl(this))
        d.intervalInput.setText(Prefs.intervalS(this).toString())
        d.soundSwitch.isChecked = Prefs.soundEnabled(this)
        d.speakSwitch.isChecked = Prefs.speakEnabled(this)
        d.speakNavSwitch.isChecked = Prefs.speakNavEnabled(this)
        // The switch mirrors the disabled flag: checked means GNSS is off.
        d.gnssSwitch.isChecked = Prefs.gnssDisabled(this)
        d.learnSwitch.isChecked = Prefs.learnEnabled(this)
        d.mapSwitch.isChecked = Prefs.mapEnabled(this)
        d.spikeGateSwitch.isChecked = Prefs.spikeGateEnabled(this)
        d.navInput.setText(Prefs.navDest(this)?.let { "${it.first}, ${it.second}" }.orEmpty())
        // The hint shows while learning is switched on without the learn permission, and it
        // updates as the switch changes.
        fun showHint(learn: Boolean) {
            d.learnHintText.visibility = if (learn && !Prefs.canLearn(this)) View.VISIBLE else View.GONE
        }
        showHint(d.learnSwitch.isChecked)
        d.learnSwitch.setOnCheckedChangeListener { _, on -> showHint(on) }
        val dialog = AlertDialog.Builder(this).setTitle(R.string.settings).setView(d.root)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The positive button's handler is replaced after show, so a refused save leaves the
        // dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (saveSettings(d)) dialog.dismiss() }
        }
        dialog.show()
    }

    /** Saves the dialog into Prefs; a bad interval or destination refuses the save with a message. */
    private fun saveSettings(d: DialogSettingsBinding): Boolean {
        // A value such as "2.5" or an empty field refuses the save.
        val interval = d.intervalInput.text.toString().trim().toIntOrNull()
        if (interval == null) {
            Toast.makeText(this, "The interval must be a whole number of seconds", Toast.LENGTH_LONG).show()
            return false
        }
        val navText = d.navInput.text.toString().trim()
        // "52.1, 4.3" gives a pair. A non-numeric part becomes NaN, which fails the range check.
        // Empty text splits to one part and gives null, which the check below accepts as clearing
        // the destination.
        val dest = navText.split(',').map { it.trim().toDoubleOrNull() ?: Double.NaN }
            .takeIf { it.size == 2 && it[0] in -90.0..90.0 && it[1] in -180.0..180.0 }
            ?.let { it[0] to it[1] }
        if (navText.isNotEmpty() && dest == null) {
            Toast.makeText(this, "The destination must be \"lat, lon\" in range", Toast.LENGTH_LONG).show()
            return false
        }
        // Nothing is stored until both checks pass, so a refused save changes no setting.
        Prefs.setIntervalS(this, interval)
        Prefs.setSoundEnabled(this, d.soundSwitch.isChecked)
        Prefs.setSpeakEnabled(this, d.speakSwitch.isChecked)
        Prefs.setSpeakNavEnabled(this, d.speakNavSwitch.isChecked)
        Prefs.setGnssDisabled(this, d.gnssSwitch.isChecked)
        Prefs.setLearnEnabled(this, d.learnSwitch.isChecked)
        Prefs.setMapEnabled(this, d.mapSwitch.isChecked)
        Prefs.setSpikeGateEnabled(this, d.spikeGateSwitch.isChecked)
        Prefs.setNavDest(this, dest)
        val url = d.urlInput.text.toString().trim()
        // A new URL drops the stored collector and runs identify again against it.
        if (url != Prefs.baseUrl(this)) {
            Prefs.setBaseUrl(this, url)
            Prefs.clearCollector(this)
            renderSubtitle()
            identify()
        }
        // Map visibility and navigation are applied at once, without waiting for the next reading.
        binding.mapView.visibility = if (Prefs.mapEnabled(this)) View.VISIBLE else View.GONE
        renderNav(AppState.reading.value, speak = false)
        return true
    }

    // --- Update check ---

    /** At most once a day: offers a newer published version once. */
    private fun checkForUpdate() {
        val now = System.currentTimeMillis()
        // DAY_MS is 86,400,000 ms; a check made 10 hours ago returns here.
        if (now - Prefs.updateCheckAt(this) < DAY_MS) return
        val url = Prefs.baseUrl(this)
        scope.launch {
            val latest = withContext(Dispatchers.IO) { UpdateChecker.latestVersion(url) }
            // The time is stored even when no version came back, so a failed check also waits a
            // day.
            Prefs.setUpdateCheckAt(this@MainActivity, now)
            // Each version prompts once: the same latest version is not offered again.
            if (latest == null || !UpdateChecker.isNewer(latest, installedVersion) ||
                latest == Prefs.updatePromptedVersion(this@MainActivity)) return@launch
            Prefs.setUpdatePromptedVersion(this@MainActivity, latest)
            AlertDialog.Builder(this@MainActivity).setTitle("Update available")
                .setMessage("Version $latest is available; this is $installedVersion.")
                .setPositiveButton("Download") { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.trimEnd('/') + "/download/")))
                }
                .setNegativeButton("Later", null)
                .show()
        }
    }

    private companion object {
        /**
         * Used only as the request code when asking for the location permission.
         */
        const val REQUEST_LOCATION = 1
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
