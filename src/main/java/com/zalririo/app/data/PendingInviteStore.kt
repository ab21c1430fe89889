/*
 * Holds an invite code waiting to be used and extracts one from an incoming Uri. Codes are trimmed
 * and lowercased on both write and read. A null or blank value removes the stored key, so readers
 * see either a normalized non-blank code or null.
 */
package com.zalririo.app.data

import android.content.Context
import android.net.Uri

class PendingInviteStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS,
        Context.MODE_PRIVATE,
    )

    var code: String?
        get() = prefs.getString(KEY_CODE, null)?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
        set(value) {
            val normalized = value?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
            prefs.edit().apply {
                if (normalized == null) remove(KEY_CODE) else putString(KEY_CODE, normalized)
            }.apply()
        }

    fun clear() {
        code = null
    }

    companion object {
        private const val PREFS = "zalririo_invite"
        private const val KEY_CODE = "pending_invite_code"

        /**
         * Checks three sources in order: the "code" query parameter, then the path segment after
         * the first "i" segment, then the first path segment when the host is "i". For example,
         * path segments ["i", " AbC "] give "abc".
         */
        fun extractCodeFromUri(uri: Uri?): String? {
            if (uri == null) return null
            val queryCode = uri.getQueryParameter("code")?.trim()?.lowercase()
            if (!queryCode.isNullOrBlank()) return queryCode
            val segments = uri.pathSegments ?: emptyList()
            val idx = segments.indexOfFirst { it.equals("i", ignoreCase = true) }
            if (idx >= 0 && idx + 1 < segments.size) {
                return segments[idx + 1].trim().lowercase().takeIf { it.isNotBlank() }
            }
            if (uri.host.equals("i", ignoreCase = true) && segments.isNotEmpty()) {
                return segments.first().trim().lowercase().takeIf { it.isNotBlank() }
            }
            return null
        }
    }
}
