/*
 * Appends each Reading as one CSV row to a file in the app's external files directory, and writes
 * the header row when the file does not exist yet. append finds the file and, on its first call in
 * the process, moves aside an existing file whose first line differs from HEADER. It then builds
 * the row through line, which formats fields with num and fmt and quotes them with esc.
 * headerChecked is the one piece of shared state, and @Synchronized guards it along with the
 * write.
 */
package com.selnemex.celllocator

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray

/**
 * Appends one line per reading to a CSV in the app's external files dir
 * (cell_locator_log.csv). The flat columns carry summary metrics;
 * the raw neighbour list is JSON in the last column.
 */
object CsvLogger {
    private const val FILE_NAME = "cell_locator_log.csv"

    /**
     * Column order must match the cols list in line. This exact string is also compared with an
     * existing file's first line, so editing it makes the next run rename the old log.
     */
    private const val HEADER =
        "timestamp,gps_lat,gps_lon,gps_accuracy_m,gps_altitude," +
            "est_lat,est_lon,est_accuracy_m,error_m,confidence,matched_cells,method,method_detail," +
            "ins_lat,ins_lon,ins_sigma_m,ins_error_m,ins_corrections," +
            "serving_type,serving_mcc,serving_mnc,serving_tac,serving_cid," +
            "serving_pci,serving_arfcn,serving_rsrp,serving_rsrq,serving_ta," +
            "n_neighbours,neighbours_json"

    /**
     * SimpleDateFormat is not thread-safe. It is used only from line, and line is called only from
     * the synchronized append.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Set after the first append, so the on-disk schema check runs once per process. A file
     * replaced later is not checked again.
     */
    private var headerChecked = false

    fun file(ctx: Context): File = File(ctx.getExternalFilesDir(null), FILE_NAME)

    @Synchronized
    fun append(ctx: Context, r: Reading) {
        val f = file(ctx)
        // If an older CSV with a different schema is on disk, keep it aside
        // (timestamped) and start a fresh one rather than mixing columns.
        if (!headerChecked && f.exists()) {
            // useLines closes the reader. An empty file gives null, which does not equal HEADER,
            // so that file is renamed too.
            val firstLine = f.useLines { it.firstOrNull() }
            if (firstLine != HEADER) {
                // This stamp uses the device's default time zone, unlike the UTC row timestamps.
                val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                f.renameTo(File(f.parentFile, "cell_locator_log_$stamp.csv"))
            }
        }
        headerChecked = true
        // After a rename the file is gone, so isNew is true and the header is written before the
        // row.
        val isNew = !f.exists()
        val sb = StringBuilder()
        if (isNew) sb.append(HEADER).append('\n')
        sb.append(line(r)).append('\n')
        // Synchronized so concurrent appends don't interleave.
        f.appendText(sb.toString())
    }

    private fun line(r: Reading): String {
        val e = r.estimate
        val s = r.servingCell
        val neighbours = r.neighbourCells
        val nbJson = JSONArray().apply { neighbours.forEach { put(it.toJson()) } }.toString()
        val cols = listOf(
            iso.format(Date(r.timestampMs)),
            num(r.gpsLat),
            num(r.gpsLon),
            r.gpsAccuracyM?.let { fmt(it.toDouble()) } ?: "",
            num(r.gpsAltitude),
            e?.let { num(it.lat) } ?: "",
            e?.let { num(it.lon) } ?: "",
            e?.let { fmt(it.accuracyM) } ?: "",
            r.errorM?.let { fmt(it) } ?: "",
            e?.let { fmt(it.confidence) } ?: "",
            e?.let { it.matchedCells.toString() } ?: "",
            e?.method ?: "",
            e?.detail ?: "",
            num(r.insLat),
            num(r.insLon),
            r.insSigmaM?.let { fmt(it) } ?: "",
            r.insErrorM?.let { fmt(it) } ?: "",
            r.insCorrections?.toString() ?: "",
            s?.radio ?: "",
            s?.mcc?.toString() ?: "",
            s?.mnc?.toString() ?: "",
            s?.tac?.toString() ?: "",
            s?.cid?.toString() ?: "",
            s?.pci?.toString() ?: "",
            s?.arfcn?.toString() ?: "",
            s?.rsrp?.toString() ?: "",
            s?.rsrq?.toString() ?: "",
            s?.timingAdvance?.toString() ?: "",
            neighbours.size.toString(),
            nbJson
        )
        // Most neighbour JSON with more than one field contains commas, so esc wraps that column
        // in quotes.
        return cols.joinToString(",") { esc(it) }
    }

    // Coordinates: 6 decimal places (~0.1 m).
    private fun num(v: Double?): String =
        v?.let { String.format(Locale.US, "%.6f", it) } ?: ""

    // Other numeric fields: one decimal place.
    private fun fmt(v: Double): String = String.format(Locale.US, "%.1f", v)

    /**
     * Standard CSV quoting: for example, a"b,c becomes "a""b,c", with inner quotes doubled and the
     * whole field wrapped.
     */
    private fun esc(s: String): String =
        if (s.contains(',') || s.contains('"') || s.contains('\n'))
            "\"" + s.replace("\"", "\"\"") + "\""
        else s
}
