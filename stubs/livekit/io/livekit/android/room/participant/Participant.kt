// Stand-in for LiveKit's participants (io.livekit.android.room.participant): publishing a track
// only records it and tells the other stand-in rooms of the same call (see Room.kt).
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.room.Room
import io.livekit.android.room.RoomRegistry
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import livekit.org.webrtc.StandInCameraCapturer
import livekit.org.webrtc.StandInScreenCapturer

open class Participant internal constructor(identity: Identity?) {
    @JvmInline
    value class Identity(val value: String)

    var identity: Identity? = identity
        internal set

    internal val publications = LinkedHashMap<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        synchronized(RoomRegistry) { publications[source] }
}

class RemoteParticipant internal constructor(identity: Identity) : Participant(identity)

class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    // Kept across toggles, so turning the camera off and on again keeps the flipped camera.
    private val camera by lazy { LocalVideoTrack(StandInCameraCapturer()) }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setEnabled(Track.Source.MICROPHONE, enabled) { Track() }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setEnabled(Track.Source.CAMERA, enabled) { camera }

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean =
        setEnabled(Track.Source.SCREEN_SHARE, enabled) { LocalVideoTrack(StandInScreenCapturer()) }

    suspend fun setScreenShareEnabled(enabled: Boolean, mediaProjectionPermissionResultData: Intent): Boolean =
        setScreenShareEnabled(enabled, ScreenCaptureParams(mediaProjectionPermissionResultData))

    /** Publishes or unpublishes the source's track; the other members of the room see it come or go. */
    private fun setEnabled(source: Track.Source, enabled: Boolean, track: () -> Track): Boolean {
        synchronized(RoomRegistry) {
            if (enabled == (source in publications)) return true
            if (enabled) publications[source] = TrackPublication(track()) else publications.remove(source)
            val me = identity ?: return true
            room.peers().forEach { it.relay(me, source, publications[source]?.track) }
        }
        return true
    }
}
