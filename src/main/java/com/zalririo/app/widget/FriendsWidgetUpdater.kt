/*
 * Builds and pushes the home-screen widget that shows friends' shared locations as a rendered map
 * bitmap plus up to two text rows. requestUpdate broadcasts an update to FriendsWidgetProvider for
 * every placed widget instance, and updateAll/updateOne build a fresh RemoteViews per widget and
 * apply it on the main dispatcher. buildViews checks login, then loads accepted friends, their
 * locations and the user's own location on the IO dispatcher. It merges these into markers sorted
 * newest first, and falls back to a status message and placeholder map when data is empty or
 * loading throws. Click targets are bound first, so every returned view has them.
 */
package com.zalririo.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.zalririo.app.MainActivity
import com.zalririo.app.R
import com.zalririo.app.data.ApiErrorMapper
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.util.DateTimeFormats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FriendsWidgetUpdater {

    /**
     * Row views in display order; the array size caps how many text lines can be shown.
     */
    private val friendViewIds = intArrayOf(
        R.id.widget_friend_1,
        R.id.widget_friend_2,
    )

    fun requestUpdate(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(
            ComponentName(context, FriendsWidgetProvider::class.java)
        )
        // No placed widgets means no broadcast at all.
        if (ids.isEmpty()) return
        // Naming the provider class makes this an explicit broadcast carrying all current widget
        // ids.
        val intent = Intent(context, FriendsWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        context.sendBroadcast(intent)
    }

    suspend fun updateAll(context: Context, appWidgetIds: IntArray) {
        val manager = AppWidgetManager.getInstance(context)
        // Widgets are rebuilt one after another, and each rebuild repeats the network calls, so n
        // ids cost n rounds of fetching.
        for (id in appWidgetIds) {
            updateOne(context, manager, id)
        }
    }

    suspend fun updateOne(
        context: Context,
        manager: AppWidgetManager = AppWidgetManager.getInstance(context),
        appWidgetId: Int,
    ) {
        // All data loading and rendering happens before switching to Main; only the
        // updateAppWidget call runs there.
        val views = buildViews(context)
        withContext(Dispatchers.Main) {
            manager.updateAppWidget(appWidgetId, views)
        }
    }

    private suspend fun buildViews(context: Context): RemoteViews {
        val px = context.packageName
        val views = RemoteViews(px, R.layout.widget_friends)
        bindClicks(context, views)

        // Computed before the login check so the placeholder and the real map share the same
        // dimensions.
        val mapSize = mapBitmapSize(context)
        val repo = ApiRepository(context.applicationContext)
        // Logged out: the share button is hidden and tapping anywhere on the root opens the app.
        if (!repo.isLoggedIn()) {
            showStatus(views, "Войдите в приложение, чтобы видеть друзей")
            views.setViewVisibility(R.id.widget_share, View.GONE)
            views.setImageViewBitmap(
                R.id.widget_map,
                WidgetMapRenderer.placeholder(mapSize.first, mapSize.second, "Нужен вход")
            )
            views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent(context))
            return views
        }

        views.setViewVisibility(R.id.widget_share, View.VISIBLE)

        try {
            // Only this call is not wrapped in runCatching, so a failure here reaches the catch
            // below, while location failures become an empty list or a null.
            val friends = withContext(Dispatchers.IO) {
                repo.listFriends().filter { it.status == "accepted" }
            }
            val locations = withContext(Dispatchers.IO) {
                runCatching { repo.friendsLocations() }.getOrElse { emptyList() }
            }
            // On duplicate user ids the last location in the list wins.
            val locationByUserId = locations.associateBy { it.user.id }
            val myLocation = withContext(Dispatchers.IO) {
                runCatching { repo.myLocation() }.getOrNull()
            }

            val markers = ArrayList<WidgetMapMarker>()
            // The own marker goes first and is the only one flagged true.
            myLocation?.let { markers.add(WidgetMapMarker(it.latitude, it.longitude, "Я", true)) }
            // Friends without a location are dropped, and a blank display name falls back to the
            // username. Newest update time sorts first.
            val mapped = friends.mapNotNull { f ->
                val loc = locationByUserId[f.user.id] ?: return@mapNotNull null
                val label = f.user.display_name.ifBlank { f.user.username }
                Triple(label, loc, DateTimeFormats.parseInstantMillis(loc.updated_at))
            }.sortedByDescending { (_, _, updated) -> updated }
            mapped.forEach { (label, loc, _) ->
                markers.add(WidgetMapMarker(loc.latitude, loc.longitude, label, false))
            }

            val bitmap = withContext(Dispatchers.IO) {
                if (markers.isEmpty()) {
                    WidgetMapRenderer.placeholder(mapSize.first, mapSize.second, "Нет точек на карте")
                } else {
                    WidgetMapRenderer.render(markers, mapSize.first, mapSize.second)
                }
            }
            views.setImageViewBitmap(R.id.widget_map, bitmap)

            // With an own location and three mapped friends this yields the "Вы" line plus the
            // newest friend; without one it yields the two newest friends.
            val friendLines = buildList {
                myLocation?.let { loc ->
                    add("Вы · ${DateTimeFormats.formatUpdatedRelative(loc.updated_at)}")
                }
                // Two rows in total: own line plus the newest friend, or the two newest friends
                mapped.take(if (myLocation != null) 1 else 2)
                    .forEach { (label, loc, _) ->
                        add("$label · ${DateTimeFormats.formatUpdatedRelative(loc.updated_at)}")
                    }
            }

            when {
                // Order matters: no accepted friends is reported even when the user's own marker
                // is on the map, and the second message only applies when friends exist but there
                // are no markers.
                friends.isEmpty() -> {
                    showStatus(views, "Пока нет принятых друзей")
                }
                markers.isEmpty() -> {
                    showStatus(views, "Друзья ещё не делились локацией")
                }
                else -> {
                    views.setViewVisibility(R.id.widget_status, View.GONE)
                    // The index guard keeps lines beyond the available row views from being
                    // written.
                    friendLines.forEachIndexed { index, line ->
                        if (index < friendViewIds.size) {
                            views.setViewVisibility(friendViewIds[index], View.VISIBLE)
                            views.setTextViewText(friendViewIds[index], line)
                        }
                    }
                    // Hides rows left unused, e.g. a single line hides the second row.
                    for (index in friendLines.size until friendViewIds.size) {
                        views.setViewVisibility(friendViewIds[index], View.GONE)
                    }
                }
            }
        } catch (t: Throwable) {
            // Any error from the friend list, the map rendering or the row binding replaces the
            // rows with a mapped error text and an error placeholder map.
            showStatus(views, ApiErrorMapper.message(t))
            views.setImageViewBitmap(
                R.id.widget_map,
                WidgetMapRenderer.placeholder(mapSize.first, mapSize.second, "Ошибка загрузки")
            )
        }
        return views
    }

    private fun mapBitmapSize(context: Context): Pair<Int, Int> {
        val density = context.resources.displayMetrics.density
        val widthDp = 220
        val heightDp = 140
        // At density 2.0 this gives 440×280. At 1.0 the raw 220×140 is clamped to 320×200, and at
        // 4.0 the raw 880×560 is clamped to 640×400.
        val w = (widthDp * density).toInt().coerceIn(320, 640)
        val h = (heightDp * density).toInt().coerceIn(200, 400)
        return w to h
    }

    /**
     * Status text and friend rows are mutually exclusive: showing a status hides every row.
     */
    private fun showStatus(views: RemoteViews, message: String) {
        views.setViewVisibility(R.id.widget_status, View.VISIBLE)
        views.setTextViewText(R.id.widget_status, message)
        friendViewIds.forEach { views.setViewVisibility(it, View.GONE) }
    }

    /**
     * Each target gets its own request code (1–6, and 10 for the root), so its PendingIntent isn't
     * merged with another that has an equal intent.
     */
    private fun bindClicks(context: Context, views: RemoteViews) {
        views.setOnClickPendingIntent(
            R.id.widget_refresh,
            actionPendingIntent(context, "com.zalririo.app.widget.ACTION_REFRESH", 1)
        )
        views.setOnClickPendingIntent(
            R.id.widget_share,
            actionPendingIntent(context, "com.zalririo.app.widget.ACTION_SHARE", 2)
        )
        views.setOnClickPendingIntent(R.id.widget_title, openAppPendingIntent(context, 3))
        views.setOnClickPendingIntent(R.id.widget_subtitle, openLocationPendingIntent(context))
        views.setOnClickPendingIntent(R.id.widget_map, openLocationPendingIntent(context, requestCode = 5))
        views.setOnClickPendingIntent(R.id.widget_friends_list, openLocationPendingIntent(context, requestCode = 6))
    }

    private fun actionPendingIntent(
        context: Context,
        action: String,
        requestCode: Int,
    ): PendingIntent {
        // The action string is the only thing that tells refresh and share apart at the receiver.
        val intent = Intent(context, FriendsWidgetActionReceiver::class.java).apply {
            this.action = action
        }
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent in place, and
        // FLAG_IMMUTABLE stops the widget host from altering the intent.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun openAppPendingIntent(context: Context, requestCode: Int = 10): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * This matches the open-app intent except for the extra, and extras don't count for
     * PendingIntent matching, so the distinct request code (default 4) keeps the two apart.
     */
    private fun openLocationPendingIntent(context: Context, requestCode: Int = 4): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("extra_open_location", true)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
