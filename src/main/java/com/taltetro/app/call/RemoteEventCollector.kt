/*
 * Keeps Compose state in step with room events: remoteIDs lists known participant identities,
 * remoteTracks maps each identity to its shown video track, and remoteTrack holds the latest one.
 * Each update assigns a new collection, so observers recompose.
 */
package com.taltetro.app.call

import androidx.compose.runtime.MutableState

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.flow.FlowCollector

class RemoteEventCollector(
    private val remoteIDs: MutableState<Set<String>>,
    private val remoteTrack: MutableState<VideoTrack?>,
    private val remoteTracks: MutableState<Map<String, VideoTrack>>,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        when (value) {
            is RoomEvent.TrackSubscribed -> {
                // A missing identity becomes an empty string, which is still added to remoteIDs.
                val pid = value.participant.identity?.value.orEmpty()
                remoteIDs.value = remoteIDs.value + pid

                val track = value.track as? VideoTrack
                if (track != null) {
                    remoteTrack.value = track
                    // The latest video track becomes remoteTrack even without an identity, but
                    // only a non-empty identity gets a map entry.
                    if (pid.isNotEmpty()) {
                        remoteTracks.value = remoteTracks.value + (pid to track)
                    }
                }
            }

            is RoomEvent.TrackUnsubscribed -> {
                val pid = value.participant.identity?.value.orEmpty()
                // When a screen share ends, the peer's camera (if still on) takes its place again.
                val cam = (value.participant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack)?.takeIf { it != value.track }
                // Replace only when it matches, so a newer track stays.
                if (value.track == remoteTrack.value) remoteTrack.value = cam
                // As with remoteTrack, the entry changes only if it still points at the ended
                // track. It then falls back to the camera or is removed.
                if (remoteTracks.value[pid] == value.track) {
                    remoteTracks.value = if (cam != null) remoteTracks.value + (pid to cam) else remoteTracks.value - pid
                }
            }

            is RoomEvent.ParticipantConnected -> {
                val pid = value.participant.identity?.value
                if (pid != null) remoteIDs.value = remoteIDs.value + pid
            }

            is RoomEvent.ParticipantDisconnected -> {
                // A null identity removes the empty-string entry, whereas the connect case skips
                // null identities.
                val pid = value.participant.identity?.value.orEmpty()
                remoteIDs.value = remoteIDs.value - pid
                remoteTracks.value = remoteTracks.value - pid
            }

            else -> Unit
        }
    }
}
