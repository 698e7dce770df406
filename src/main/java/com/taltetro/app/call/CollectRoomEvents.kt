/*
 * Feeds the room's event flow into a RemoteEventCollector that updates the three Compose states,
 * and suspends while the flow is collected.
 */
package com.taltetro.app.call

import androidx.compose.runtime.MutableState

import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

suspend fun collectRoomEvents(room: Room, remoteIDs: MutableState<Set<String>>, remoteTrack: MutableState<VideoTrack?>,
                              remoteTracks: MutableState<Map<String, VideoTrack>>) {
    room.events.events.collect(RemoteEventCollector(remoteIDs, remoteTrack, remoteTracks))
}
