/*
 * Persists the last seen version code in private shared preferences.
 */
package com.zalririo.app.util

import android.content.Context

class ReleaseNotesStore(context: Context) {
    private val prefs = context.getSharedPreferences("zalririo", Context.MODE_PRIVATE)

    /**
     * Reads 0 before any write. apply saves in the background, but reads see the new value
     * immediately.
     */
    var lastSeenVersionCode: Int
        get() = prefs.getInt(KEY_LAST_SEEN_VERSION_CODE, 0)
        set(value) {
            prefs.edit().putInt(KEY_LAST_SEEN_VERSION_CODE, value).apply()
        }

    companion object {
        private const val KEY_LAST_SEEN_VERSION_CODE = "last_seen_version_code"
    }
}
