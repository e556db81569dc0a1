/*
 * Stand-in for the CellLocator locator service, which can't be had here. It does the service's work
 * for real, in memory: registers collectors, learns cells at GPS fixes and locates scans against the
 * learned cells. Test classpath only; the app reaches it through its URL setting.
 */
package com.selnemex.locatorstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves /api/register, /api/collectors/me, /api/locate and /download/apk-info.json on 127.0.0.1.
 *
 * @param newPermissions what each new collector is granted.
 * @param apkVersion the version that apk-info.json publishes; null answers 404.
 */
class LocatorStandIn(
    private val newPermissions: List<String> = listOf("learn"),
    private val apkVersion: String? = null,
) : AutoCloseable {
    private data class Collector(val id: String, val permissions: List<String>)
    private class LearnedCell(var lat: Double, var lon: Double, var fixes: Int)
    private data class ScanRow(val key: String, val signalDbm: Int, val ageS: Double)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()
    private val collectors = HashMap<String, Collector>() // by token
    private val cells = HashMap<String, LearnedCell>() // by type|MCC|MNC|TAC|CID

    /** The URL to give the app's URL setting. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/register") { ex -> answer(ex) { register() } }
        server.createContext("/api/collectors/me") { ex ->
            answer(ex) { authorised(ex)?.let { 200 to profile(it) } ?: unauthorised() }
        }
        server.createContext("/api/locate") { ex ->
            answer(ex) { authorised(ex)?.let { 200 to locate(it, body(ex)) } ?: unauthorised() }
        }
        server.createContext("/download/apk-info.json") { ex ->
            answer(ex) {
                if (apkVersion == null) 404 to JSONObject().put("error", "not published")
                else 200 to JSONObject().put("version", apkVersion)
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun body(ex: HttpExchange): JSONObject =
        ex.requestBody.bufferedReader().use { it.readText() }.let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    private fun answer(ex: HttpExchange, work: () -> Pair<Int, JSONObject>) {
        val (code, json) = try {
            synchronized(this) { work() }
        } catch (e: Exception) {
            400 to fail("Bad request: ${e.message}")
        }
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun fail(error: String) = JSONObject().put("ok", false).put("error", error)

    private fun unauthorised() = 401 to fail("Unknown or missing token")

    private fun authorised(ex: HttpExchange): Collector? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { collectors[it.trim()] }

    private fun register(): Pair<Int, JSONObject> {
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val c = Collector("c-${collectors.size + 1}-${token.take(6)}", newPermissions)
        collectors[token] = c
        return 200 to JSONObject().put("ok", true).put("collector_id", c.id).put("token", token)
            .put("permissions", JSONArray(c.permissions))
    }

    private fun profile(c: Collector) = JSONObject().put("ok", true)
        .put("collector", JSONObject().put("collector_id", c.id).put("permissions", JSONArray(c.permissions)))

    private fun locate(c: Collector, req: JSONObject): JSONObject {
        val rows = parseCsv(req.getString("csv"))
        val out = JSONObject()
        if (req.optBoolean("learn", false)) {
            val gps = req.optJSONObject("gps")
            when {
                "learn" !in c.permissions -> out.put("learned", false).put("learn_skipped", "no learn permission")
                gps == null -> out.put("learned", false).put("learn_skipped", "no gps fix")
                else -> out.put("learned", true).put("new_cells", learn(rows, gps.getDouble("lat"), gps.getDouble("lon")))
            }
        }
        val matched = rows.filter { it.key in cells }
        val scanned = rows.map { it.key }.distinct().size
        if (matched.isEmpty()) {
            return out.put("ok", false).put("error", "No learned cell matched the $scanned scanned")
        }
        // Stronger signal weighs more (amplitude), and so does a more recent scan.
        val weights = matched.map { 10.0.pow(it.signalDbm / 20.0) / (1.0 + it.ageS / 60.0) }
        val total = weights.sum()
        val lat = matched.indices.sumOf { cells.getValue(matched[it].key).lat * weights[it] } / total
        val lon = matched.indices.sumOf { cells.getValue(matched[it].key).lon * weights[it] } / total
        val spread = sqrt(matched.indices.sumOf {
            val cell = cells.getValue(matched[it].key)
            distanceM(lat, lon, cell.lat, cell.lon).pow(2) * weights[it]
        } / total)
        val matchedCells = matched.map { it.key }.distinct().size
        return out.put("ok", true).put("estimate", JSONObject()
            .put("latitude", lat).put("longitude", lon)
            .put("accuracy_m", max(spread, MIN_ACCURACY_M))
            .put("confidence", matchedCells.toDouble() / scanned)
            .put("matched_cells", matchedCells)
            .put("method", "weighted_centroid")
            .put("detail", "$matchedCells of $scanned cells known"))
    }

    /** Moves each scanned cell to the running mean of its fixes; returns how many were new. */
    private fun learn(rows: List<ScanRow>, lat: Double, lon: Double): Int {
        var fresh = 0
        for (key in rows.map { it.key }.distinct()) {
            val cell = cells[key]
            if (cell == null) {
                cells[key] = LearnedCell(lat, lon, 1)
                fresh++
            } else {
                cell.fixes++
                cell.lat += (lat - cell.lat) / cell.fixes
                cell.lon += (lon - cell.lon) / cell.fixes
            }
        }
        return fresh
    }

    /** Reads ScanCsv's layout by its header names; a blank timestamp is a scan of now. */
    private fun parseCsv(csv: String): List<ScanRow> {
        val lines = csv.lines().filter { it.isNotBlank() }
        val col = lines.first().split(',').withIndex().associate { (i, name) -> name to i }
        return lines.drop(1).map { line ->
            val f = line.split(',')
            val key = listOf("type", "MCC", "MNC", "TAC", "CID").joinToString("|") { f[col.getValue(it)] }
            ScanRow(key, f[col.getValue("signal")].toIntOrNull() ?: -120, f[col.getValue("timestamp")].toDoubleOrNull() ?: 0.0)
        }
    }

    private fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dy = (lat2 - lat1) * 111_320.0
        val dx = (lon2 - lon1) * 111_320.0 * cos(Math.toRadians((lat1 + lat2) / 2))
        return sqrt(dx * dx + dy * dy)
    }

    private companion object {
        const val MIN_ACCURACY_M = 50.0
    }
}
