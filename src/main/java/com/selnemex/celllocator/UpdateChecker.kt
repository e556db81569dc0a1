package com.selnemex.celllocator

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Checks whether a newer APK is published on the app's distribution server:
 *   GET <base>/download/apk-info.json   -> {"version": "1.17", ...}
 *
 * Version strings are dotted (e.g. "1.17"); compared component-wise so a
 * published "1.18" is newer than installed "1.17".
 */
object UpdateChecker {

    /** Resolved version string, or null on any failure (offline, non-200 response, missing version). */
    fun latestVersion(baseUrl: String): String? {
        if (baseUrl.isBlank()) return null
        var conn: HttpURLConnection? = null
        return try {
            val url = baseUrl.trimEnd('/') + "/download/apk-info.json"
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 15_000
            }
            // The finally block still runs on this early return, so the connection is
            // disconnected.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // A missing or blank "version" yields null, the same as a failed request.
            JSONObject(body).optString("version", "").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** True iff [remote] is a strictly newer dotted version than [installed]. */
    fun isNewer(remote: String, installed: String): Boolean {
        // Each component keeps only its leading digits, so "17-beta" counts as 17. Components with
        // no leading digit are dropped.
        fun parts(v: String) = v.split(".").mapNotNull { it.trim().takeWhile { c -> c.isDigit() }.toIntOrNull() }
        val r = parts(remote)
        val i = parts(installed)
        // If either string has no numeric component, the result is false.
        if (r.isEmpty() || i.isEmpty()) return false
        // The shorter list is padded with zeros, so "1.17" and "1.17.0" are equal and not newer.
        for (k in 0 until maxOf(r.size, i.size)) {
            val a = r.getOrElse(k) { 0 }
            val b = i.getOrElse(k) { 0 }
            if (a != b) return a > b
        }
        return false
    }
}
