/*
 * Turns a picked image URI or a drawable resource into a JPEG multipart form part for upload. Each
 * public method gets a bitmap, shrinks it so its longer side fits a limit, compresses it, and
 * passes the bytes to toNamedPart with a field and file name. Every bitmap is recycled once its
 * bytes are taken.
 */
package com.zalririo.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

object ProfileImageUtils {
    private const val MaxSidePx = 512
    private const val ChatMaxSidePx = 1280
    private const val JpegQuality = 82
    /**
     * This cap applies to chat photos only, and it is not strict: compressUri returns the
     * quality-50 bytes even if they are larger.
     */
    private const val ChatMaxBytes = 900_000

    @Throws(FileNotFoundException::class)
    fun createAvatarPart(context: Context, uri: Uri): MultipartBody.Part {
        return toNamedPart(
            bytes = compressUri(context, uri, MaxSidePx, JpegQuality),
            name = "avatar",
            fileName = "avatar.jpg",
        )
    }

    @Throws(FileNotFoundException::class)
    fun createChatImagePart(context: Context, uri: Uri): MultipartBody.Part {
        return toNamedPart(
            bytes = compressUri(
                context = context,
                uri = uri,
                maxSide = ChatMaxSidePx,
                startQuality = JpegQuality,
                maxBytes = ChatMaxBytes,
            ),
            name = "file",
            fileName = "photo.jpg",
        )
    }

    fun createAvatarPartFromDrawable(context: Context, drawableId: Int): MultipartBody.Part {
        val drawable = ContextCompat.getDrawable(context, drawableId)
            ?: throw IllegalArgumentException("Не удалось загрузить аватар")
        // The drawable is stretched to a 512 by 512 square whatever its own aspect ratio, because
        // its bounds cover the whole canvas.
        val bitmap = Bitmap.createBitmap(MaxSidePx, MaxSidePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, MaxSidePx, MaxSidePx)
        drawable.draw(canvas)
        val bytes = ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, JpegQuality, out)
            bitmap.recycle()
            out.toByteArray()
        }
        return toNamedPart(bytes, "avatar", "avatar.jpg")
    }

    // Lowers JPEG quality in steps of 8 until the size fits maxBytes or quality reaches 55.
    @Throws(FileNotFoundException::class)
    private fun compressUri(
        context: Context,
        uri: Uri,
        maxSide: Int,
        startQuality: Int,
        maxBytes: Int? = null,
    ): ByteArray {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Не удалось прочитать изображение")
        // use closes the stream even if decoding throws, and a null result means the data could
        // not be decoded as an image.
        val source = input.use(BitmapFactory::decodeStream)
            ?: throw IllegalArgumentException("Не удалось прочитать изображение")
        val bitmap = scaleDown(source, maxSide)
        // scaleDown hands back the source itself when it already fits, so recycling it then would
        // free the bitmap that is about to be compressed.
        if (bitmap !== source) {
            source.recycle()
        }
        var quality = startQuality
        var bytes: ByteArray
        do {
            bytes = ByteArrayOutputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                out.toByteArray()
            }
            // Quality is checked after compressing, so with a cap the tries are 82, 74, 66, 58 and
            // then 50, and the last bytes are returned even if still too large. Without maxBytes
            // there is a single pass.
            if (maxBytes == null || bytes.size <= maxBytes || quality <= 55) break
            quality -= 8
        } while (true)
        bitmap.recycle()
        return bytes
    }

    private fun toNamedPart(bytes: ByteArray, name: String, fileName: String): MultipartBody.Part {
        val body = bytes.toRequestBody("image/jpeg".toMediaType())
        return MultipartBody.Part.createFormData(name, fileName, body)
    }

    private fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        val largest = maxOf(bitmap.width, bitmap.height)
        if (largest <= maxSide) return bitmap
        // For example, 4000 by 3000 with maxSide 1280 gives a scale of 0.32 and a size of 1280 by
        // 960. Truncation can turn a very thin side into 0, which is why each side has a floor of
        // 1.
        val scale = maxSide.toFloat() / largest
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}
