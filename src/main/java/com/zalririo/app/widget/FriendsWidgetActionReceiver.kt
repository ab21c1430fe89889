/*
 * Handles widget button broadcasts off the main thread. Refresh redraws every placed friends
 * widget. Share first sends the device's current location and then redraws the widgets. Sending
 * checks login, reads a location fix and reports each outcome with a short toast. When sending
 * fails with a network error, the coordinates are queued offline instead.
 */
package com.zalririo.app.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.zalririo.app.data.ApiErrorMapper
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.data.OfflineQueueStore
import com.zalririo.app.location.LocationProvider
import com.zalririo.app.location.LocationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FriendsWidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Broadcasts that carry no action are ignored before any async work starts.
        val action = intent?.action ?: return
        val appContext = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns. The finally block calls
        // finish even if the work throws, so the pending result is always released.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (action) {
                    ACTION_REFRESH -> {
                        val appWidgetIds = AppWidgetManager.getInstance(appContext).getAppWidgetIds(
                            ComponentName(appContext, FriendsWidgetProvider::class.java),
                        )
                        // Skipped when no instance of the widget is currently placed.
                        if (appWidgetIds.isNotEmpty()) {
                            FriendsWidgetUpdater.updateAll(appContext, appWidgetIds)
                        }
                    }
                    ACTION_SHARE -> {
                        // Runs to completion, including its toasts, before the widgets are
                        // redrawn.
                        shareNow(appContext)
                        val appWidgetIds = AppWidgetManager.getInstance(appContext).getAppWidgetIds(
                            ComponentName(appContext, FriendsWidgetProvider::class.java),
                        )
                        if (appWidgetIds.isNotEmpty()) {
                            FriendsWidgetUpdater.updateAll(appContext, appWidgetIds)
                        }
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    suspend fun shareNow(context: Context) {
        val repository = ApiRepository(context)
        if (!repository.isLoggedIn()) {
            toast(context, "Войдите в ZalriRio")
            return
        }

        val locationResult = LocationProvider(context).getCurrentLocation()
        if (locationResult is LocationResult.Fail) {
            toast(context, locationResult.message)
            return
        }

        // Any result that is not Fail is treated as Ok here; any other subtype would throw
        // ClassCastException.
        val ok = locationResult as LocationResult.Ok
        val lat = ok.latitude
        val lon = ok.longitude
        try {
            repository.updateLocation(lat, lon)
        } catch (error: Throwable) {
            // Network failures are queued and sent once connectivity returns
            if (ApiErrorMapper.isNetworkError(error)) {
                OfflineQueueStore.enqueueLocation(context, lat, lon)
                toast(context, "Нет сети — отправим при появлении связи")
            } else {
                // Errors that are not network errors are only reported, and nothing is retried.
                toast(context, ApiErrorMapper.message(error))
            }
            return
        }

        toast(context, "Локация отправлена друзьям")
    }

    private suspend fun toast(context: Context, text: String) {
        // Callers run on the IO dispatcher, so the toast is switched onto the main thread.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        const val ACTION_REFRESH = "com.zalririo.app.widget.ACTION_REFRESH"
        const val ACTION_SHARE = "com.zalririo.app.widget.ACTION_SHARE"
    }
}
