/*
 * Returns the sync frame nearest time zero as a bitmap, or null when none is found or any step
 * throws.
 */
package com.zalririo.app.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

private suspend fun extractVideoNoteFrame(videoUrl: String): Bitmap? =
    runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            setVideoNoteDataSource(retriever, videoUrl)
            retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            // A failing release is ignored here so it cannot discard an extracted frame.
            retriever.runCatching { release() }
        }
    }.getOrNull()
