/*
 * Formats coordinates, great-circle distances and travel-time estimates for display, and hands
 * location timestamps to DateTimeFormats for relative time. distanceKm produces the kilometres
 * that formatDistance and formatEta take, and formatDistanceAndEta joins both with the driving
 * estimate.
 */
package com.zalririo.app.util

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Форматирование координат и расстояния для UI. */
object GeoFormats {

    private const val EarthRadiusKm = 6371.0

    fun formatCoordinates(latitude: Double, longitude: Double): String {
        val latHemi = if (latitude >= 0) "N" else "S"
        val lonHemi = if (longitude >= 0) "E" else "W"
        val lat = formatCoord(abs(latitude))
        val lon = formatCoord(abs(longitude))
        return "$lat° $latHemi, $lon° $lonHemi"
    }

    /**
     * Haversine formula on a sphere of EarthRadiusKm; inputs in degrees, result in kilometres.
     */
    fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return EarthRadiusKm * c
    }

    fun formatDistance(km: Double): String = when {
        // Below 1 km whole metres are shown, 0.35 gives "350 м"; below 10 km one decimal with the
        // default locale's separator.
        km < 1.0 -> "${(km * 1000).roundToInt()} м"
        km < 10.0 -> "%.1f км".format(km)
        else -> "${km.roundToInt()} км"
    }

    /** Приблизительное время в пути (пешком ~5 км/ч, на машине ~40 км/ч). */
    fun formatEta(km: Double, walking: Boolean = false): String {
        // 25 km driving: 25 / 40 * 60 = 37.5, rounded to 38 minutes; zero distance still shows 1
        // minute.
        val minutes = if (walking) (km / 5.0 * 60).roundToInt().coerceAtLeast(1)
        else (km / 40.0 * 60).roundToInt().coerceAtLeast(1)
        return if (minutes < 60) "~$minutes мин"
        else {
            val h = minutes / 60
            val m = minutes % 60
            // 150 minutes gives "~2 ч 30 мин", 120 gives "~2 ч".
            if (m == 0) "~$h ч" else "~$h ч $m мин"
        }
    }

    fun formatDistanceAndEta(km: Double): String =
        "${formatDistance(km)} · ${formatEta(km)} на машине"

    /**
     * Five decimals with the default locale's separator; the hemisphere letter carries the sign.
     */
    private fun formatCoord(value: Double): String =
        String.format("%.5f", value)

    /** When a location was sent, relative to now, as the friends list shows it. */
    fun formatTime(raw: String): String = DateTimeFormats.formatUpdatedRelative(raw)
}
