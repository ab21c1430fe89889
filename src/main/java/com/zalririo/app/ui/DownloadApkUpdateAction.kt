/*
 * Callable that captures a coroutine scope, a downloading flag and a context, then forwards each
 * given URL to downloadApkUpdate with those same captured values.
 */
package com.zalririo.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class DownloadApkUpdateAction(
    private val scope: CoroutineScope,
    private val apkDownloading: MutableState<Boolean>,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(url: String) {
        downloadApkUpdate(scope, apkDownloading, context, url)
    }
}
