package com.zalririo.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The home-screen friends widget; FriendsWidgetUpdater fills it. */
class FriendsWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // goAsync keeps the broadcast alive while the friends load off the main thread; a direct
        // call outside a broadcast has no pending result.
        val pending: PendingResult? = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                FriendsWidgetUpdater.updateAll(context.applicationContext, appWidgetIds)
            } finally {
                pending?.finish()
            }
        }
    }
}
