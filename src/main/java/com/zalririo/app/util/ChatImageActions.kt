package com.zalririo.app.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/** Saves a chat photo to the gallery or shares it with another app. */
object ChatImageActions {
    private val client = OkHttpClient()

    private fun download(url: String): ByteArray =
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Не удалось скачать фото (${response.code})")
            response.body!!.bytes()
        }

    private fun fileName(url: String) = url.substringBefore('?').substringAfterLast('/').ifBlank { "photo.jpg" }

    /** Writes the photo into Pictures through the media store; false where that fails. */
    suspend fun saveToGallery(context: Context, url: String?): Boolean = withContext(Dispatchers.IO) {
        if (url == null) return@withContext false
        val bytes = download(url)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName(url))
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ZalriRio")
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@withContext false
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return@withContext false
        true
    }

    /** Downloads the photo into the cache and offers it to the apps that take images. */
    suspend fun share(context: Context, url: String?) {
        requireNotNull(url)
        val file = withContext(Dispatchers.IO) {
            File(context.cacheDir, "shared").apply { mkdirs() }.resolve(fileName(url)).apply { writeBytes(download(url)) }
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "Поделиться фото"))
    }
}
