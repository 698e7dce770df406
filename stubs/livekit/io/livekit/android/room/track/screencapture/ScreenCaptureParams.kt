// Stand-in for LiveKit's screen-capture parameters: holds the MediaProjection consent result.
package io.livekit.android.room.track.screencapture

import android.content.Intent

class ScreenCaptureParams(val mediaProjectionPermissionResultData: Intent)
