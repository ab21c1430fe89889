/*
 * Keeps a shared Surface state in step with a TextureView's SurfaceTexture and reapplies center
 * cropping when the surface appears or resizes. When the texture becomes available it is wrapped
 * in a new Surface, and when it is destroyed the state is cleared. Cropping runs only once a video
 * size is known.
 */
package com.zalririo.app.ui

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState

private class VideoNoteSurfaceListener(
    private val surface: MutableState<Surface?>,
    private val videoSize: MutableState<Pair<Int, Int>?>,
    private val view: TextureView,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        setSurfaceState(surface, Surface(surfaceTexture))
        // Cropping uses the video dimensions, not the view size passed in, and is skipped while no
        // video size is stored.
        getVideoSizeState(videoSize)?.let { (videoWidth, videoHeight) ->
            applyCenterCrop(view, videoWidth, videoHeight)
        }
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        getVideoSizeState(videoSize)?.let { (videoWidth, videoHeight) ->
            applyCenterCrop(view, videoWidth, videoHeight)
        }
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        setSurfaceState(surface, null)
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) = Unit
}
