package com.zalririo.app.util

data class ReleaseNote(
    val versionCode: Int,
    val versionName: String,
    val items: List<String>,
    val critical: Boolean? = null,
) {
    /**
     * An explicit critical value wins, even false; otherwise the items are scanned.
     */
    fun isCritical(): Boolean = UpdateCriticality.resolve(critical, items)
}
