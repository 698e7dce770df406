/*
 * Disposal result that detaches the given renderer from a video track and ignores any exception
 * thrown while doing so.
 */
package com.taltetro.app.call

import androidx.compose.runtime.DisposableEffectResult
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.SurfaceViewRenderer

class TrackRendererDisposer(
    private val track: VideoTrack,
    private val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { track.removeRenderer(renderer) }
    }
}
