// Stand-in for LiveKit's tracks (io.livekit.android.room.track): tracks carry no media; a video
// track only remembers the renderers attached to it.
package io.livekit.android.room.track

import livekit.org.webrtc.VideoCapturer
import livekit.org.webrtc.VideoSink

open class Track internal constructor() {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE }
}

open class VideoTrack internal constructor() : Track() {
    private val sinks = mutableSetOf<VideoSink>()

    fun addRenderer(renderer: VideoSink) { synchronized(sinks) { sinks += renderer } }
    fun removeRenderer(renderer: VideoSink) { synchronized(sinks) { sinks -= renderer } }
}

class LocalVideoTrack internal constructor(val capturer: VideoCapturer) : VideoTrack()

class TrackPublication internal constructor(val track: Track?)
