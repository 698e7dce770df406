// Stand-in for LiveKit's room events (io.livekit.android.events): the four events the call overlay
// reacts to, emitted by the stand-in Room when peers of the same room come, go and (un)publish.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T> internal constructor(val events: SharedFlow<T>)

sealed class RoomEvent(val room: Room) {
    class TrackSubscribed(room: Room, val track: Track, val publication: TrackPublication, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackUnsubscribed(room: Room, val track: Track, val publications: TrackPublication, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
}
