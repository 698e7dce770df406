/*
 * Disposal result that releases a video renderer and swallows any exception the release throws.
 */
package com.taltetro.app.call

import androidx.compose.runtime.DisposableEffectResult
import livekit.org.webrtc.SurfaceViewRenderer

class RendererReleaser(
    private val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { renderer.release() }
    }
}
