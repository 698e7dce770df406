// Stand-in for WebRTC's SurfaceViewRenderer as bundled with LiveKit (livekit.org.webrtc): a plain
// View, since there are no frames to draw.
package livekit.org.webrtc

import android.content.Context
import android.view.View

interface VideoSink

class SurfaceViewRenderer(context: Context) : View(context), VideoSink {
    fun setMirror(mirror: Boolean) { scaleX = if (mirror) -1f else 1f }

    /** Nothing to free: the stand-in holds no EGL surface. */
    fun release() {}
}
