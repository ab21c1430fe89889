/*
 * Builds a widget bitmap in several steps: it fits all marker coordinates into a padded bounding
 * box, picks the most detailed Web Mercator zoom at which that box fits the clamped pixel size,
 * draws the raster tiles that cover the box around its center, and then draws a lettered circle
 * for each marker on top. Tiles come through loadTile, which wraps columns around the
 * antimeridian, serves repeats from the in-memory cache and otherwise downloads them with a
 * blocking OkHttp call, so render does network I/O. Tiles that fail to load are skipped, leaving
 * the flat background visible.
 */
package com.zalririo.app.widget

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.LruCache
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Renders a small local map (OSM raster tiles) + marker pins as a Bitmap for widgets.
 * Uses public tile.openstreetmap.org.
 */
object WidgetMapRenderer {
    /**
     * Side of one tile in pixels; the whole world at a given zoom is this many pixels times 2^zoom
     * wide.
     */
    private const val TileSize = 256

    /**
     * Short timeouts keep a widget update from waiting long on a slow tile server; callTimeout
     * caps each whole request at 8 seconds.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    // Holds up to 24 tiles; each tile counts as one entry
    private val tileCache = object : LruCache<String, Bitmap>(24) {
        override fun sizeOf(key: String, value: Bitmap): Int = 1
    }

    /**
     * Pin colors for markers other than the user's own, picked by marker index modulo the array
     * size, so index 6 reuses the first color.
     */
    private val friendColors = intArrayOf(
        0xFFDC2626.toInt(),
        0xFFEA580C.toInt(),
        0xFF16A34A.toInt(),
        0xFF7C3AED.toInt(),
        0xFFDB2777.toInt(),
        0xFF0891B2.toInt(),
    )

    internal fun render(markers: List<WidgetMapMarker>, widthPx: Int, heightPx: Int): Bitmap {
        // Clamping bounds the bitmap memory: at most 720 by 480 ARGB pixels, about 1.4 MB.
        val w = widthPx.coerceIn(240, 720)
        val h = heightPx.coerceIn(160, 480)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        if (markers.isEmpty()) {
            drawPlaceholder(canvas, w, h, "Нет точек на карте")
            return bitmap
        }

        // min() and max() throw on an empty list, which is why the empty case returns early.
        val lats = markers.map { it.latitude }
        val lons = markers.map { it.longitude }
        var minLat = lats.min()
        var maxLat = lats.max()
        var minLon = lons.min()
        var maxLon = lons.max()

        val spanLat = maxLat - minLat
        val spanLon = maxLon - minLon
        // A single marker or tight cluster would give a near-zero span and push chooseZoom to 16;
        // widening by 0.01 degrees on each side guarantees a span of at least 0.02 degrees.
        if (spanLat < 0.002) {
            minLat -= 0.01
            maxLat += 0.01
        }
        if (spanLon < 0.002) {
            minLon -= 0.01
            maxLon += 0.01
        }

        // Small padding around bbox
        val pad = 0.18
        // The padding is 18% of the span on each side, so a 0.02-degree span grows to 0.0272
        // degrees and keeps edge pins inside the view.
        val padLat = (maxLat - minLat) * pad
        val padLon = (maxLon - minLon) * pad
        minLat -= padLat
        maxLat += padLat
        minLon -= padLon
        maxLon += padLon

        val zoom = chooseZoom(minLat, maxLat, minLon, maxLon, w, h)
        // Center in world pixels; left and top form the bitmap's world origin, so any world point
        // minus them gives bitmap coordinates.
        val cx = (lonToWorldX((minLon + maxLon) / 2, zoom))
        val cy = (latToWorldY((minLat + maxLat) / 2, zoom))
        val left = cx - w / 2.0
        val top = cy - h / 2.0

        // floor, not truncation, keeps negative world coordinates in the correct tile: left = -10
        // gives tile -1, not 0.
        val tileMinX = floor(left / TileSize).toInt()
        val tileMaxX = floor((left + w) / TileSize).toInt()
        val tileMinY = floor(top / TileSize).toInt()
        val tileMaxY = floor((top + h) / TileSize).toInt()

        canvas.drawColor(0xFFE2E8F0.toInt())

        for (ty in tileMinY..tileMaxY) {
            for (tx in tileMinX..tileMaxX) {
                // A failed or nonexistent tile is skipped rather than aborting the render.
                val tile = loadTile(zoom, tx, ty) ?: continue
                val dx = tx * TileSize - left
                val dy = ty * TileSize - top
                canvas.drawBitmap(tile, dx.toFloat(), dy.toFloat(), null)
            }
        }

        val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            textSize = (minOf(w, h) * 0.055f)
        }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = 0xFFFFFFFF.toInt()
        }

        for ((index, m) in markers.withIndex()) {
            val px = (lonToWorldX(m.longitude, zoom) - left).toFloat()
            val py = (latToWorldY(m.latitude, zoom) - top).toFloat()
            // Pins more than 20 px outside the bitmap are skipped; pins partly over an edge are
            // still drawn.
            if (px < -20 || py < -20 || px > w + 20 || py > h + 20) continue
            val r = if (m.isMe) 16f else 14f
            pinPaint.color = if (m.isMe) 0xFF2563EB.toInt() else friendColors[index % friendColors.size]
            canvas.drawCircle(px, py, r, pinPaint)
            canvas.drawCircle(px, py, r, strokePaint)
            // A blank or empty label shows "?".
            val letter = m.label.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            // ascent is negative, so this moves the baseline down by half the glyph height and
            // centers the letter on the pin.
            val ty = py - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(letter, px, ty, textPaint)
        }

        return bitmap
    }

    fun placeholder(widthPx: Int, heightPx: Int, message: String): Bitmap {
        val w = widthPx.coerceIn(240, 720)
        val h = heightPx.coerceIn(160, 480)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawPlaceholder(canvas, w, h, message)
        return bitmap
    }

    /**
     * Draws a muted background, a rounded border inset 16 px, and the message with its baseline at
     * the vertical center.
     */
    private fun drawPlaceholder(canvas: Canvas, w: Int, h: Int, message: String) {
        canvas.drawColor(0xFFF1F5F9.toInt())
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF64748B.toInt()
            textAlign = Paint.Align.CENTER
            textSize = 28f
        }
        val r = RectF(16f, 16f, w - 16f, h - 16f)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = 0xFFCBD5E1.toInt()
        }
        canvas.drawRoundRect(r, 18f, 18f, bg)
        canvas.drawText(message, w / 2f, h / 2f, p)
    }

    /**
     * Tries zoom 16 down to 3 and returns the first zoom at which both box extents fit, which is
     * the most detailed one. The top edge uses maxLat because world y grows southward. A box too
     * large even at zoom 3 gets 3 and is cropped.
     */
    private fun chooseZoom(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double, w: Int, h: Int): Int {
        for (z in 16 downTo 3) {
            val wx1 = lonToWorldX(minLon, z)
            val wx2 = lonToWorldX(maxLon, z)
            val wy1 = latToWorldY(maxLat, z)
            val wy2 = latToWorldY(minLat, z)
            if (wx2 - wx1 <= w && wy2 - wy1 <= h) return z
        }
        return 3
    }

    private fun loadTile(zoom: Int, x: Int, y: Int): Bitmap? {
        // There are n tiles per axis. Rows outside 0 until n do not exist, while columns wrap: at
        // zoom 3, column -1 becomes 7.
        val n = 1 shl zoom
        if (y < 0 || y >= n) return null
        val wx = ((x % n) + n) % n
        val key = "$zoom/$wx/$y"
        tileCache[key]?.let { return it }
        // Network or decode exceptions become null, and only successfully decoded tiles enter the
        // cache.
        return runCatching {
            val request = Request.Builder()
                .url("https://tile.openstreetmap.org/$zoom/$wx/$y.png")
                .header("User-Agent", "ZalriRio/0.8.0 (Android widget; https://mapwidget.example)")
                .build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val bytes = response.body?.bytes() ?: return null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { tileCache.put(key, it) }
            }
        }.getOrNull()
    }

    /**
     * Linear in longitude: -180 maps to 0 and 180 maps to the full world width, so 0 degrees at
     * zoom 0 gives 128.
     */
    private fun lonToWorldX(lon: Double, zoom: Int): Double {
        val n = TileSize * 2.0.pow(zoom.toDouble())
        return (lon + 180.0) / 360.0 * n
    }

    private fun latToWorldY(lat: Double, zoom: Int): Double {
        // Clamped to the Mercator limit, where y reaches 0 or the world height; the poles would
        // otherwise give an infinite value.
        val clamped = lat.coerceIn(-85.05112878, 85.05112878)
        val latRad = Math.toRadians(clamped)
        val n = TileSize * 2.0.pow(zoom.toDouble())
        // ln(tan + sec) is the Mercator ordinate. The equator gives 0, which places y at half the
        // world height.
        val merc = ln(tan(latRad) + 1.0 / kotlin.math.cos(latRad))
        return (1.0 - merc / PI) / 2.0 * n
    }
}
