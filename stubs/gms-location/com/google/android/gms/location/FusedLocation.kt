/*
 * Stand-in for Google Play services' fused location provider (see README): the members of
 * com.google.android.gms.location that location/LocationProvider.kt calls, answering from
 * Android's LocationManager, since no Play services run on these machines. Tasks come from the
 * served com.google.android.gms.tasks.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Serves fused-location calls from Android's LocationManager: request builders keep only a few
 * values, and the client reads cached or streamed fixes from each enabled provider.
 */
object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class CurrentLocationRequest private constructor(val maxUpdateAgeMillis: Long) {
    class Builder {
        private var maxUpdateAgeMillis = 60_000L
        /**
         * Priority and duration are ignored here, whereas Play services uses them to choose and
         * bound the fix.
         */
        fun setPriority(priority: Int) = this
        fun setMaxUpdateAgeMillis(millis: Long) = apply { maxUpdateAgeMillis = millis }
        fun setDurationMillis(millis: Long) = this
        fun build() = CurrentLocationRequest(maxUpdateAgeMillis)
    }
}

class LocationRequest private constructor(val intervalMillis: Long, val maxUpdates: Int) {
    class Builder(priority: Int, private val intervalMillis: Long) {
        private var maxUpdates = Int.MAX_VALUE
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun setMinUpdateIntervalMillis(millis: Long) = this
        fun setMaxUpdates(count: Int) = apply { maxUpdates = count }
        fun setMaxUpdateDelayMillis(millis: Long) = this
        fun build() = LocationRequest(intervalMillis, maxUpdates)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
}

/** Fuses the device's GPS and network providers: the newest fix wins. */
@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    private fun providers() = manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }

    val lastLocation: Task<Location?>
        get() = Tasks.forResult(providers().mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })

    /** The newest known fix when it is young enough for the request; otherwise none. */
    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location?> {
        val newest = providers().mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        // With no young cached fix this gives null, where Play services would obtain a new one;
        // the token is ignored.
        return Tasks.forResult(newest?.takeIf { System.currentTimeMillis() - it.time <= request.maxUpdateAgeMillis })
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        var remaining = request.maxUpdates
        val listener = LocationListener { location ->
            if (remaining-- > 0) callback.onLocationResult(LocationResult(listOf(location)))
        }
        listeners[callback] = listener
        providers().forEach { manager.requestLocationUpdates(it, request.intervalMillis, 0f, listener, looper) }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
