/*
 * Opens a route to a coordinate through a chooser headed by a navigation intent, with a plain geo
 * map intent added as an extra choice. If the chooser cannot start, it launches the geo intent
 * directly.
 */
package com.zalririo.app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable

object MapRouteUtils {

    fun openRouteTo(
        context: Context,
        latitude: Double,
        longitude: Double,
        label: String? = null
    ) {
        val lat = latitude.toString()
        val lng = longitude.toString()
        // A blank label is dropped, and any other label is percent-encoded so spaces or
        // parentheses cannot break the geo query.
        val safeLabel = label?.takeIf { it.isNotBlank() }?.let { Uri.encode(it) }

        val navigationIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("google.navigation:q=$lat,$lng")
        )
        val mapsIntent = Intent(
            Intent.ACTION_VIEW,
            if (safeLabel != null) {
                Uri.parse("geo:$lat,$lng?q=$lat,$lng($safeLabel)")
            } else {
                Uri.parse("geo:$lat,$lng?q=$lat,$lng")
            }
        )

        val chooser = Intent.createChooser(navigationIntent, "Маршрут в картах")
        // EXTRA_INITIAL_INTENTS adds the geo intent to the chooser list next to the apps that
        // handle the navigation scheme.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(mapsIntent))

        try {
            context.startActivity(chooser)
        } catch (_: ActivityNotFoundException) {
            // If no activity handles the geo intent either, this call throws
            // ActivityNotFoundException to the caller.
            context.startActivity(mapsIntent)
        } catch (_: Exception) {
            // Any other failure gets one retry with the geo intent, and any error from that retry
            // is swallowed.
            runCatching { context.startActivity(mapsIntent) }
        }
    }
}
