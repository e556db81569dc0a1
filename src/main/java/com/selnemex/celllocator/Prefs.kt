/*
 * Keeps the app's settings and the collector's registration in one private SharedPreferences file.
 * Every accessor reopens that file through prefs(), readers fall back to a default when a key is
 * absent, and writers queue their change with apply(). The registration records the base URL that
 * was current when setCollector ran, and needsRegistration compares that recorded URL with the
 * live one. The navigation destination is stored as the raw bits of two doubles.
 */
package com.selnemex.celllocator

import android.content.Context
import android.content.SharedPreferences

/**
 * App settings + collector identity, kept in plain SharedPreferences.
 */
object Prefs {
    /**
     * Changing this name points every accessor at a new, empty file, so all stored values fall
     * back to their defaults.
     */
    private const val FILE = "cell_locator_prefs"

    const val DEFAULT_URL = "https://locator-api.example"
    /**
     * Seconds. Both the reader and the writer clamp this to 1..3600.
     */
    const val DEFAULT_INTERVAL_S = 15

    private const val KEY_URL = "base_url"
    private const val KEY_INTERVAL = "interval_s"
    private const val KEY_SOUND = "sound_enabled"
    private const val KEY_SPEAK = "speak_enabled"
    private const val KEY_GNSS_OFF = "gnss_disabled"
    private const val KEY_NAV_LAT = "nav_lat"
    private const val KEY_NAV_LON = "nav_lon"
    private const val KEY_UPDATE_CHECK_AT = "update_check_at"
    private const val KEY_UPDATE_PROMPTED = "update_prompted_version"
    private const val KEY_COLLECTOR_ID = "collector_id"
    private const val KEY_TOKEN = "collector_token"
    private const val KEY_PERMISSIONS = "collector_permissions"
    private const val KEY_REGISTERED_URL = "registered_url"
    private const val KEY_SPEAK_NAV = "speak_nav_enabled"
    private const val KEY_LEARN = "learn_enabled"
    private const val KEY_MAP = "map_enabled"
    private const val KEY_SPIKE_GATE = "spike_gate_enabled"

    /** Spike gate toggle. Default on. */
    fun spikeGateEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_SPIKE_GATE, true)

    /**
     * The change is queued with apply(), so it is visible to later reads in this process right
     * away, but it reaches disk asynchronously.
     */
    fun setSpikeGateEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_SPIKE_GATE, enabled).apply()
    }

    /** Map overlay toggle. Default off. */
    fun mapEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_MAP, false)

    fun setMapEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_MAP, enabled).apply()
    }

    /** Learn toggle. Default off. */
    fun learnEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_LEARN, false)

    fun setLearnEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_LEARN, enabled).apply()
    }

    /**
     * Each accessor calls this instead of holding a SharedPreferences reference.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Trimming happens on read as well as on write, so a value stored with surrounding spaces
     * still compares equal in needsRegistration.
     */
    fun baseUrl(ctx: Context): String =
        prefs(ctx).getString(KEY_URL, DEFAULT_URL)?.trim().orEmpty()

    fun setBaseUrl(ctx: Context, url: String) {
        prefs(ctx).edit().putString(KEY_URL, url.trim()).apply()
    }

    /**
     * The value is clamped on read too, so a stored 0 reads as 1 and a stored 7200 reads as 3600.
     */
    fun intervalS(ctx: Context): Int =
        prefs(ctx).getInt(KEY_INTERVAL, DEFAULT_INTERVAL_S).coerceIn(1, 3600)

    fun setIntervalS(ctx: Context, seconds: Int) {
        prefs(ctx).edit().putInt(KEY_INTERVAL, seconds.coerceIn(1, 3600)).apply()
    }

    /** Sound toggle. Default on. */
    fun soundEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_SOUND, true)

    fun setSoundEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_SOUND, enabled).apply()
    }

    /** Spoken notifications. Default off. */
    fun speakEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_SPEAK, false)

    fun setSpeakEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_SPEAK, enabled).apply()
    }

    /** Disables the GNSS position source. Default off. */
    fun gnssDisabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_GNSS_OFF, false)

    fun setGnssDisabled(ctx: Context, disabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_GNSS_OFF, disabled).apply()
    }

    /** Spoken navigation guidance. Default off. */
    fun speakNavEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_SPEAK_NAV, false)

    fun setSpeakNavEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_SPEAK_NAV, enabled).apply()
    }

    /** Active navigation destination, or null. Survives config changes + process death. */
    fun navDest(ctx: Context): Pair<Double, Double>? {
        val p = prefs(ctx)
        // Both keys must exist. If only one is present, there is no destination, and the 0
        // defaults below are never reached.
        if (!p.contains(KEY_NAV_LAT) || !p.contains(KEY_NAV_LON)) return null
        return Pair(
            Double.fromBits(p.getLong(KEY_NAV_LAT, 0)),
            Double.fromBits(p.getLong(KEY_NAV_LON, 0)),
        )
    }

    /**
     * Passing null clears both coordinates. Any other value overwrites both of them.
     */
    fun setNavDest(ctx: Context, dest: Pair<Double, Double>?) {
        val e = prefs(ctx).edit()
        if (dest == null) {
            e.remove(KEY_NAV_LAT)
            e.remove(KEY_NAV_LON)
        } else {
            // SharedPreferences has no double type, so the exact 64-bit pattern goes into a Long
            // and fromBits restores the same Double.
            e.putLong(KEY_NAV_LAT, dest.first.toRawBits())
            e.putLong(KEY_NAV_LON, dest.second.toRawBits())
        }
        // The removals or puts are applied as one edit, so readers never see a new latitude paired
        // with an old longitude.
        e.apply()
    }

    /** When the update check last ran. */
    fun updateCheckAt(ctx: Context): Long =
        prefs(ctx).getLong(KEY_UPDATE_CHECK_AT, 0L)

    /**
     * The value is stored unchanged. The reader returns 0 when no check has been recorded.
     */
    fun setUpdateCheckAt(ctx: Context, at: Long) {
        prefs(ctx).edit().putLong(KEY_UPDATE_CHECK_AT, at).apply()
    }

    /** The newest version we already notified about. */
    fun updatePromptedVersion(ctx: Context): String =
        prefs(ctx).getString(KEY_UPDATE_PROMPTED, null).orEmpty()

    /**
     * Unlike the collector fields, this string is stored without trimming.
     */
    fun setUpdatePromptedVersion(ctx: Context, version: String) {
        prefs(ctx).edit().putString(KEY_UPDATE_PROMPTED, version).apply()
    }

    // --- Collector identity ---

    fun collectorId(ctx: Context): String =
        prefs(ctx).getString(KEY_COLLECTOR_ID, null)?.trim().orEmpty()

    /**
     * Returns an empty string when no token is stored. isRegistered treats that as not registered.
     */
    fun token(ctx: Context): String =
        prefs(ctx).getString(KEY_TOKEN, null)?.trim().orEmpty()

    /**
     * Both values must be non-empty after trimming. A token without an id, or an id without a
     * token, counts as unregistered.
     */
    fun isRegistered(ctx: Context): Boolean =
        collectorId(ctx).isNotEmpty() && token(ctx).isNotEmpty()

    /**
     * The base URL is read at call time, so call setBaseUrl first if the new URL is the one the
     * token belongs to. Permissions are stored as a set, so duplicates collapse, and an empty list
     * stores an empty set.
     */
    fun setCollector(
        ctx: Context,
        collectorId: String,
        token: String,
        permissions: List<String> = emptyList(),
    ) {
        // Permissions granted to this token; the current base URL is recorded with it.
        prefs(ctx).edit()
            .putString(KEY_COLLECTOR_ID, collectorId.trim())
            .putString(KEY_TOKEN, token.trim())
            .putStringSet(KEY_PERMISSIONS, permissions.toSet())
            .putString(KEY_REGISTERED_URL, baseUrl(ctx))
            .apply()
    }

    /** Base URL the token was registered against — a change means re-register. */
    fun registeredUrl(ctx: Context): String =
        prefs(ctx).getString(KEY_REGISTERED_URL, null)?.trim().orEmpty()

    /**
     * True when not registered yet, or the API base URL has changed since the
     * token was issued.
     */
    fun needsRegistration(ctx: Context): Boolean =
        !isRegistered(ctx) || registeredUrl(ctx) != baseUrl(ctx)

    /** Permissions granted to the current registration (empty when unknown). */
    fun permissions(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(KEY_PERMISSIONS, emptySet()) ?: emptySet()

    /** True when the `learn` permission was granted. */
    fun canLearn(ctx: Context): Boolean = "learn" in permissions(ctx)

    /**
     * Clears only the four identity keys. After this, needsRegistration returns true and canLearn
     * returns false, while the other settings stay as they were.
     */
    fun clearCollector(ctx: Context) {
        prefs(ctx).edit()
            .remove(KEY_COLLECTOR_ID)
            .remove(KEY_TOKEN)
            .remove(KEY_PERMISSIONS)
            .remove(KEY_REGISTERED_URL)
            .apply()
    }

    // --- Survey tip, remembered per UTC day ---

    private const val KEY_SURVEY_TIP_DAY = "survey_tip_day"

    /** UTC yyyy-MM-dd we last showed the survey tip ("" = never). */
    fun surveyTipDay(ctx: Context): String =
        prefs(ctx).getString(KEY_SURVEY_TIP_DAY, null).orEmpty()

    /**
     * Only a string in the format that utcDayToday produces can later match in
     * surveyTipShownToday.
     */
    fun setSurveyTipDay(ctx: Context, day: String) {
        prefs(ctx).edit().putString(KEY_SURVEY_TIP_DAY, day).apply()
    }

    /**
     * The comparison is against the UTC date, so a tip shown at 23:50 UTC stops counting once UTC
     * passes midnight, whatever the local time.
     */
    fun surveyTipShownToday(ctx: Context): Boolean = surveyTipDay(ctx) == utcDayToday()

    fun markSurveyTipShownToday(ctx: Context) = setSurveyTipDay(ctx, utcDayToday())

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe.
     */
    private fun utcDayToday(): String {
        // Locale.US keeps the digits ASCII whatever the device locale, so stored days compare
        // equal across locale changes.
        val f = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        f.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return f.format(java.util.Date())
    }
}
