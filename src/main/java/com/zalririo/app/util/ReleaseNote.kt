/*
 * Holds one version's changes. isCritical defaults to inferring criticality from those changes.
 */
package com.zalririo.app.util

data class ReleaseNote(
    val versionCode: Int,
    val versionName: String,
    val changes: List<String>,
    val isCritical: Boolean = UpdateCriticality.inferFromItems(changes),
) {
    val items: List<String> get() = changes
}
