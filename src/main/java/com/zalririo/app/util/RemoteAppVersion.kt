/*
 * Holds version info parsed by Gson, plus a rule for whether the update is critical.
 */
package com.zalririo.app.util

import com.google.gson.annotations.SerializedName

data class RemoteAppVersion(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("apk_url") val apkUrl: String,
    @SerializedName("critical") val critical: Boolean? = null,
    @SerializedName("changelog") val changelog: List<String>? = null,
) {
    /**
     * An explicit critical flag wins, then a non-empty server changelog. Only when both are absent
     * does it consult ReleaseNotes by versionCode.
     */
    fun isCritical(): Boolean {
        critical?.let { return it }
        val serverNotes = changelog.orEmpty()
        if (serverNotes.isNotEmpty()) {
            return UpdateCriticality.inferFromItems(serverNotes)
        }
        return ReleaseNotes.isCriticalRelease(versionCode) ||
            UpdateCriticality.inferFromItems(ReleaseNotes.noteForVersionCode(versionCode)?.items.orEmpty())
    }
}
