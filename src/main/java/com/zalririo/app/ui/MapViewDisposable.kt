/*
 * Disposal result that pauses and detaches whatever MapView mapViewRef holds, then clears the
 * reference so it is not reused.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView

internal class MapViewDisposable(
    private val mapViewRef: MutableState<MapView?>
) : DisposableEffectResult {

    override fun dispose() {
                    mapViewRef.value?.onPause()
                    mapViewRef.value?.onDetach()
                    mapViewRef.value = null
                }
}
