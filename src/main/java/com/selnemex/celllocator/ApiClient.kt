/*
 * Sends the app's locate, register and profile calls over HttpURLConnection and turns the JSON
 * replies into LocateResult or RegisterResult values. Each public method first returns a Failure
 * for a blank base URL without touching the network. Otherwise it appends its path and calls
 * postJson or getJson, which return an HTTP status and body text; -1 with the exception message
 * stands for a transport failure. A matching parse function then maps that pair to Success or
 * Failure. The object holds no mutable state, and every request gets the same headers from
 * applyAppHeaders.
 */
package com.selnemex.celllocator

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * HTTP client for the service's JSON API (locate, register, profile).
 */
object ApiClient {

    /**
     * Sent both in the locate and register JSON bodies and inside the User-Agent header.
     */
    private const val APP_VERSION = "1.14 (15)"

    /** Stamp every request with the app version, user agent and optional bearer token. */
    private fun applyAppHeaders(connection: HttpURLConnection, authToken: String? = null) {
        // These header literals repeat the parts of APP_VERSION rather than deriving them from it,
        // so a version change has to update both places.
        connection.setRequestProperty("X-App-Version", "1.14")
        connection.setRequestProperty("X-App-Version-Code", "15")
        connection.setRequestProperty("User-Agent", "CellLocator/$APP_VERSION")
        // Skips ngrok's browser-warning interstitial page; harmless without ngrok.
        connection.setRequestProperty("ngrok-skip-browser-warning", "true")
        // A null or blank token sends no Authorization header; register always passes null.
        if (!authToken.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $authToken")
        }
    }

    /**
     * Posts the cell CSV and returns the server's position estimate. When learnFix is given, it
     * also sends learn=true and a gps object; accuracy_m and altitude are left out when they are
     * null.
     */
    fun locate(
        baseUrl: String,
        csv: String,
        learnFix: LearnFix? = null,
        authToken: String? = null,
    ): LocateResult {
        if (baseUrl.isBlank()) return LocateResult.Failure("No service URL set")
        val endpoint = baseUrl.trimEnd('/') + "/api/locate"
        val body = JSONObject().apply {
            put("csv", csv)
            put("app_version", APP_VERSION)
            if (learnFix != null) {
                put("learn", true)
                put("gps", JSONObject().apply {
                    put("lat", learnFix.lat)
                    put("lon", learnFix.lon)
                    learnFix.accuracyM?.let { put("accuracy_m", it) }
                    learnFix.altitude?.let { put("altitude", it) }
                })
            }
        }.toString()

        val (code, text) = postJson(endpoint, body, authToken)
        return parseLocate(text, code)
    }

    /** Get-or-create this app instance's identity and token.
     *  deviceLabel is sent only when not blank. */
    fun register(baseUrl: String, deviceLabel: String = ""): RegisterResult {
        if (baseUrl.isBlank()) return RegisterResult.Failure("No service URL set")
        val endpoint = baseUrl.trimEnd('/') + "/api/register"
        val body = JSONObject().apply {
            put("app_version", APP_VERSION)
            if (deviceLabel.isNotBlank()) put("device_label", deviceLabel)
        }.toString()
        val (code, text) = postJson(endpoint, body, authToken = null)
        return parseRegister(text, code)
    }

    /** Re-fetch this instance's identity and permissions. */
    fun fetchProfile(baseUrl: String, authToken: String): RegisterResult {
        if (baseUrl.isBlank()) return RegisterResult.Failure("No service URL set")
        val endpoint = baseUrl.trimEnd('/') + "/api/collectors/me"
        val (code, text) = getJson(endpoint, authToken)
        return parseProfile(text, code)
    }

    /**
     * Reads a 2xx reply from inputStream and any other status from errorStream. A missing error
     * stream yields "" with the real status, which the parsers report as an empty response.
     * Connect times out after 10 s and read after 45 s. Any exception becomes (-1, message), and
     * the connection is closed in finally either way.
     */
    private fun getJson(endpoint: String, authToken: String?): Pair<Int, String> {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 45_000
                applyAppHeaders(this, authToken)
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } catch (e: Exception) {
            -1 to (e.message ?: e.javaClass.simpleName)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Unlike parseRegister, a missing "ok" counts as failure even on HTTP 200. The collector_id
     * and permissions are read from the nested "collector" object. A missing object or id throws
     * and becomes "Bad response".
     */
    private fun parseProfile(body: String, code: Int): RegisterResult {
        if (code < 0) return RegisterResult.Failure(body)
        if (body.isBlank()) return RegisterResult.Failure("Empty response (HTTP $code)")
        return try {
            val json = JSONObject(body)
            if (!json.optBoolean("ok", false)) {
                return RegisterResult.Failure(json.optString("error", "Profile fetch failed"))
            }
            val c = json.getJSONObject("collector")
            val perms = mutableListOf<String>()
            c.optJSONArray("permissions")?.let { a -> for (i in 0 until a.length()) perms.add(a.getString(i)) }
            // The profile reply carries no token, so Success is built with an empty token string.
            RegisterResult.Success(c.getString("collector_id"), "", perms)
        } catch (e: Exception) {
            RegisterResult.Failure("Bad response: ${e.message}")
        }
    }

    /**
     * Same status and body handling as getJson, but the JSON body is written as UTF-8 bytes before
     * responseCode is read, since reading the status sends the request.
     */
    private fun postJson(endpoint: String, body: String, authToken: String?): Pair<Int, String> {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 45_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                applyAppHeaders(this, authToken)
            }
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } catch (e: Exception) {
            -1 to (e.message ?: e.javaClass.simpleName)
        } finally {
            conn?.disconnect()
        }
    }

    private fun parseRegister(body: String, code: Int): RegisterResult {
        if (code < 0) return RegisterResult.Failure(body)
        if (body.isBlank()) return RegisterResult.Failure("Empty response (HTTP $code)")
        return try {
            val json = JSONObject(body)
            // When "ok" is absent, the HTTP status decides. For example, 200 with no "ok" goes on
            // to read collector_id and token, while 500 fails with "Registration failed (HTTP
            // 500)". Missing permissions give an empty list.
            if (!json.optBoolean("ok", code in 200..299)) {
                return RegisterResult.Failure(json.optString("error", "Registration failed (HTTP $code)"))
            }
            val perms = mutableListOf<String>()
            json.optJSONArray("permissions")?.let { a -> for (i in 0 until a.length()) perms.add(a.getString(i)) }
            RegisterResult.Success(
                collectorId = json.getString("collector_id"),
                token = json.getString("token"),
                permissions = perms,
            )
        } catch (e: Exception) {
            RegisterResult.Failure("Bad response: ${e.message}")
        }
    }

    /**
     * The learned, learn_skipped and new_cells fields are read before the ok check, so both
     * Failure and Success report learning results. Absent fields, or a blank learn_skipped, become
     * null.
     */
    private fun parseLocate(body: String, code: Int): LocateResult {
        if (code < 0) return LocateResult.Failure(body)
        if (body.isBlank()) return LocateResult.Failure("Empty response (HTTP $code)")
        return try {
            val json = JSONObject(body)
            val learned = if (json.has("learned")) json.optBoolean("learned") else null
            val learnSkipped = json.optString("learn_skipped", "").ifBlank { null }
            val newCells = if (json.has("new_cells")) json.optInt("new_cells") else null
            // A missing "ok" is treated as failure whatever the HTTP code.
            if (!json.optBoolean("ok", false)) {
                val err = json.optString("error", "No match (HTTP $code)")
                LocateResult.Failure(err, learned, learnSkipped, newCells)
            } else {
                // Only latitude and longitude are required. The other estimate fields default to
                // 0, 0.0 or "", so an accuracy of 0.0 may mean the server sent none.
                val e = json.getJSONObject("estimate")
                val est = Estimate(
                    lat = e.getDouble("latitude"),
                    lon = e.getDouble("longitude"),
                    accuracyM = e.optDouble("accuracy_m", 0.0),
                    confidence = e.optDouble("confidence", 0.0),
                    matchedCells = e.optInt("matched_cells", 0),
                    method = e.optString("method", ""),
                    detail = e.optString("detail", ""),
                )
                LocateResult.Success(est, learned, learnSkipped, newCells)
            }
        } catch (e: Exception) {
            // A malformed reply loses any learning fields already parsed, because this Failure is
            // built without them.
            LocateResult.Failure("Bad response: ${e.message}")
        }
    }
}
