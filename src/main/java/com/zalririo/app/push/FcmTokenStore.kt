package com.zalririo.app.push

import android.content.Context

/** The newest Firebase token, kept until a signed-in session sends it to the backend. */
object FcmTokenStore {
    private const val PREFS = "zalririo_fcm"
    private const val KEY_TOKEN = "token"

    fun save(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    fun get(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
