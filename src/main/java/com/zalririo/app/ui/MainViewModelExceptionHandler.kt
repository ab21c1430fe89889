/*
 * A coroutine exception handler that sends uncaught failures to the view model's error display and
 * ignores cancellations.
 */
package com.zalririo.app.ui

import java.util.concurrent.CancellationException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class MainViewModelExceptionHandler(key: CoroutineExceptionHandler.Key, private val model: MainViewModel) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Cancellation is normal coroutine shutdown, so it is dropped rather than shown as an
        // error.
        if (exception is CancellationException) return
        model.showError(exception)
    }
}
