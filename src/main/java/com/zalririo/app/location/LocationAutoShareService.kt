/*
 * Runs as a location-type foreground service that repeatedly reads the current location and sends
 * it to the server. onStartCommand resolves the interval, posts the ongoing notification, and
 * replaces any previous upload loop with a new coroutine on an IO-dispatched scope. The loop stops
 * the service once the user is no longer logged in. If an upload fails with a network error, the
 * coordinates go to the offline queue instead. onDestroy cancels the loop, and each new start
 * command restarts it with the latest interval.
 */
package com.zalririo.app.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.zalririo.app.MainActivity
import com.zalririo.app.R
import com.zalririo.app.data.ApiErrorMapper
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.data.OfflineQueueStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LocationAutoShareService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the one active upload loop so that a new start command can cancel it before launching
     * another.
     */
    private var loopJob: Job? = null

    companion object {
        const val EXTRA_INTERVAL_SECONDS = "interval_seconds"
        const val NOTIFICATION_ID = 7101
        const val CHANNEL_ID = "location_auto_share"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as when the system recreates a sticky service, falls back to the stored
        // interval. An intent without the extra defaults to OFF and stops the service.
        val intervalSeconds = intent?.getIntExtra(EXTRA_INTERVAL_SECONDS, AutoShareIntervals.OFF)
            ?: LocationAutoShareController.currentIntervalSeconds(this)

        if (intervalSeconds <= 0) {
            stopSelf()
            return START_NOT_STICKY
        }

        ensureChannel()
        val notification = buildNotification(intervalSeconds)
        // From Q on, the overload taking a foreground service type is used to declare location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // Cancelling first prevents two loops when sync restarts the service with a new interval.
        // The new loop uploads immediately and then waits the new interval.
        loopJob?.cancel()
        loopJob = scope.launch {
            val locationProvider = LocationProvider(applicationContext)
            val repository = ApiRepository(applicationContext)
            while (isActive) {
                // Login is rechecked on every pass. The stored interval is left unchanged, so a
                // later start reads it again.
                if (!repository.isLoggedIn()) {
                    LocationAutoShareController.stop(applicationContext)
                    stopSelf()
                    return@launch
                }
                // Only network errors are queued, with the same coordinates; other upload errors
                // are dropped. A failed location read simply waits for the next pass.
                when (val result = locationProvider.getCurrentLocation()) {
                    is LocationResult.Ok -> runCatching { repository.updateLocation(result.latitude, result.longitude) }
                        .onFailure { if (ApiErrorMapper.isNetworkError(it)) OfflineQueueStore.enqueueLocation(applicationContext, result.latitude, result.longitude) }
                    is LocationResult.Fail -> Unit
                }
                // delay is cancellable, so cancelling loopJob ends the loop while it waits. In
                // LIVE mode this is 20000 ms.
                delay(AutoShareIntervals.delayMs(intervalSeconds))
            }
        }

        // START_STICKY lets the system recreate the service with a null intent, which the fallback
        // above handles.
        return START_STICKY
    }

    override fun onDestroy() {
        loopJob?.cancel()
        super.onDestroy()
    }

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Автоотправка локации",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Постоянное уведомление при фоновой отправке местоположения"
        }
        // Creating a channel that already exists with the same ID does not make a duplicate, so
        // this runs on every start command.
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(intervalSeconds: Int): Notification {
        val appIntent = Intent(this, MainActivity::class.java).apply {
            // These flags bring an existing MainActivity to the front instead of stacking a new
            // one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(AutoShareIntervals.notificationTitle(intervalSeconds))
            .setContentText(AutoShareIntervals.notificationText(intervalSeconds))
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
