/*
 * On dispose, removes the given observer from the owner's lifecycle, so it stops getting lifecycle
 * events after the effect leaves.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposableEffect(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() { 
        lifecycleOwner.lifecycle.removeObserver(observer) 
    }
}
