/*
 * Sealed set of four map focus targets; only User carries data, a userId.
 */
package com.zalririo.app.ui

sealed class MapFocusTarget {
    data object FitAll : MapFocusTarget()
    data object Me : MapFocusTarget()
    data class User(val userId: Int) : MapFocusTarget()
    data object DevicePreview : MapFocusTarget()
}
