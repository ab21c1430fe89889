/*
 * Stores a single onboarding-completed flag in its own SharedPreferences file; it reads false
 * until set, and writes are applied asynchronously.
 */
package com.zalririo.app.data

import android.content.Context

class OnboardingStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS,
        Context.MODE_PRIVATE,
    )

    var completed: Boolean
        get() = prefs.getBoolean(KEY_COMPLETED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_COMPLETED, value).apply()
        }

    companion object {
        private const val PREFS = "zalririo_onboarding"
        private const val KEY_COMPLETED = "completed"
    }
}
