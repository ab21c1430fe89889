/*
 * Stores the chosen auto-share interval in the private preferences file "zalririo" and starts or
 * stops the foreground service to match. Reading prefers the seconds key. If only the older
 * minutes key is present, it is converted once, written back as seconds and deleted. sync
 * normalizes a requested value, persists it, and then either starts the service for a positive
 * interval or stops it.
 */
package com.zalririo.app.location

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

object LocationAutoShareController {
    private const val PREFS = "zalririo"
    private const val KEY_INTERVAL_SECONDS = "location_auto_share_interval_seconds"
    private const val KEY_INTERVAL_LEGACY_MINUTES = "location_auto_share_interval_minutes"

    fun currentIntervalSeconds(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.contains(KEY_INTERVAL_SECONDS)) {
            // The stored value goes through the normalizer again, so any value outside the allowed
            // set reads back as OFF.
            return AutoShareIntervals.fromLegacyMinutesOrSeconds(prefs.getInt(KEY_INTERVAL_SECONDS, 0))
        }

        // With neither key present, getInt yields 0, so OFF is written. After this write, every
        // later call takes the seconds-key branch above.
        val legacyMinutes = prefs.getInt(KEY_INTERVAL_LEGACY_MINUTES, 0)
        val migratedSeconds = when (legacyMinutes) {
            1 -> AutoShareIntervals.LIVE
            5 -> AutoShareIntervals.FIVE_MINUTES
            15 -> AutoShareIntervals.FIFTEEN_MINUTES
            30 -> AutoShareIntervals.THIRTY_MINUTES
            60 -> AutoShareIntervals.SIXTY_MINUTES
            else -> AutoShareIntervals.OFF
        }
        prefs.edit().putInt(KEY_INTERVAL_SECONDS, migratedSeconds).remove(KEY_INTERVAL_LEGACY_MINUTES).apply()
        return migratedSeconds
    }

    fun sync(context: Context, intervalSeconds: Int) {
        // The normalizer only returns members of the allowed set, which are all at least OFF. A
        // legacy 5 becomes 300, and 7 becomes OFF.
        val normalized = AutoShareIntervals.fromLegacyMinutesOrSeconds(intervalSeconds).coerceAtLeast(AutoShareIntervals.OFF)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_INTERVAL_SECONDS, normalized)
            .remove(KEY_INTERVAL_LEGACY_MINUTES)
            .apply()

        if (normalized > 0) {
            start(context, normalized)
        } else {
            stop(context)
        }
    }

    fun start(context: Context, intervalSeconds: Int) {
        val intent = Intent(context, LocationAutoShareService::class.java)
            .putExtra(LocationAutoShareService.EXTRA_INTERVAL_SECONDS, intervalSeconds)
        // Starting as a foreground service obliges the service to call startForeground soon.
        // onStartCommand does that before launching its loop.
        ContextCompat.startForegroundService(context, intent)
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, LocationAutoShareService::class.java))
    }
}
