package com.zalririo.app.util

import com.google.gson.Gson
import com.zalririo.app.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Asks the backend for the newest published build. Null when this build is current or the check
 * fails, so a missing network never blocks the app.
 */
object AppUpdateChecker {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    suspend fun check(): RemoteAppVersion? = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(BuildConfig.API_BASE_URL.trimEnd('/') + "/app/version").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                Gson().fromJson(response.body?.string(), RemoteAppVersion::class.java)
            }
        }.getOrNull()?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }
}
