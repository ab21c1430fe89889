/*
 * Turns a request for the device position into a LocationResult, returning a Fail message instead
 * of throwing when permission is missing, providers are off, no fix is found, or the fix is (0, 0)
 * or the emulator test point. getCurrentLocation checks permission and provider state first. It
 * then asks resolveBestLocation, which tries three sources in order: a fused current-location
 * request, one fresh update with a timeout, and the cached last location. A source's fix is
 * returned only if it passes isAcceptable. Coroutine cancellation is rethrown, so a cancelled
 * caller never receives a failure result.
 */
package com.zalririo.app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.resume
import kotlin.math.abs

class LocationProvider(
    private val context: Context
) {
    /**
     * Fused client shared by all three sources; the update callback in awaitFreshLocationUpdate is
     * registered on it and removed from it.
     */
    private val client = LocationServices.getFusedLocationProviderClient(context)

    suspend fun getCurrentLocation(): LocationResult {
        if (!hasLocationPermission()) {
            return LocationResult.Fail(
                "Нет доступа к геолокации. Разрешите его в настройках приложения"
            )
        }

        if (!isLocationEnabled()) {
            return LocationResult.Fail(
                "Геолокация отключена. Включите GPS в настройках телефона"
            )
        }

        return try {
            val location = resolveBestLocation()
                ?: return LocationResult.Fail(
                    "Не удалось определить местоположение. Выйдите на открытое место и попробуйте снова"
                )

            if (location.latitude == 0.0 && location.longitude == 0.0) {
                return LocationResult.Fail("Получены некорректные координаты (0, 0)")
            }

            if (isLikelyEmulatorDefault(location.latitude, location.longitude)) {
                return LocationResult.Fail(
                    "Похоже, используется тестовая локация эмулятора (Калифорния). " +
                        "Задайте координаты в Extended Controls → Location или проверьте на реальном устройстве"
                )
            }

            LocationResult.Ok(
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyMeters = location.accuracy.takeIf { it > 0f }
            )
        } catch (_: SecurityException) {
            LocationResult.Fail(
                "Нет доступа к геолокации. Разрешите его в настройках приложения"
            )
        } catch (e: CancellationException) {
            // A cancelled caller stops here rather than getting a failure result.
            throw e
        } catch (_: Exception) {
            LocationResult.Fail("Ошибка при получении геолокации")
        }
    }

    private suspend fun resolveBestLocation(): Location? {
        val cancellationToken = CancellationTokenSource()
        // Accepts a cached fix up to 5 s old, otherwise waits up to 20 s for a new high-accuracy
        // fix.
        val currentRequest = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setMaxUpdateAgeMillis(5_000L)
            .setDurationMillis(20_000L)
            .build()

        val currentLocation = client.getCurrentLocation(currentRequest, cancellationToken.token).await()
        if (currentLocation != null && isAcceptable(currentLocation)) {
            return currentLocation
        }

        // In the worst case the caller waits about 20 s above plus 20 s here before falling back
        // to the last known location.
        val freshLocation = awaitFreshLocationUpdate(timeoutMs = 20_000L)
        if (freshLocation != null && isAcceptable(freshLocation)) {
            return freshLocation
        }

        // Last resort: no age limit applies, so this fix may be arbitrarily old.
        val lastLocation = client.lastLocation.await()
        return lastLocation?.takeIf { isAcceptable(it) }
    }

    private suspend fun awaitFreshLocationUpdate(timeoutMs: Long): Location? {
        // Resumes once: whichever of the first update or the timeout runs first resumes, and the
        // other then sees isActive false and only unregisters.
        return suspendCancellableCoroutine { continuation ->
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(500L)
                .setMaxUpdates(1)
                .setMaxUpdateDelayMillis(0L)
                .build()

            val callback = object : LocationCallback() {
                override fun onLocationResult(result: com.google.android.gms.location.LocationResult) {
                    // Unregisters before resuming, so updates stop even if the timeout already
                    // resumed with null.
                    client.removeLocationUpdates(this)
                    if (continuation.isActive) {
                        continuation.resume(result.lastLocation)
                    }
                }
            }

            // The callback and the timeout both run on the main looper, so they never run at the
            // same time.
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())

            val handler = Handler(Looper.getMainLooper())
            val timeoutRunnable = Runnable {
                client.removeLocationUpdates(callback)
                if (continuation.isActive) {
                    continuation.resume(null)
                }
            }
            handler.postDelayed(timeoutRunnable, timeoutMs)

            // Cancellation drops both the pending timeout and the update registration, so neither
            // outlives the coroutine.
            continuation.invokeOnCancellation {
                handler.removeCallbacks(timeoutRunnable)
                client.removeLocationUpdates(callback)
            }
        }
    }

    private fun isAcceptable(location: Location): Boolean {
        if (location.latitude == 0.0 && location.longitude == 0.0) return false
        // A non-positive accuracy means no estimate, and such fixes are accepted. For example,
        // accuracy 1500 passes and 2500 fails.
        if (location.accuracy <= 0f) return true
        // Принимаем любую точность до 2 км
        return location.accuracy <= 2_000f
    }

    private fun isLikelyEmulatorDefault(latitude: Double, longitude: Double): Boolean {
        // Both axes must be within 0.001 degrees. For example, latitude 37.4225 differs by 0.0005
        // and matches.
        return abs(latitude - 37.4219983) < 0.001 &&
            abs(longitude - (-122.0840000)) < 0.001
    }

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Either fine or coarse permission is enough to proceed.
        return fine == PackageManager.PERMISSION_GRANTED ||
            coarse == PackageManager.PERMISSION_GRANTED
    }

    private fun isLocationEnabled(): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A network provider alone counts, so location is treated as enabled even with GPS off.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
