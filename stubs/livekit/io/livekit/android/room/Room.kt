// Stand-in for LiveKit's Room (io.livekit.android.room.Room): no media and no server. Rooms of one
// process meet in a process-wide registry keyed by (server URL, room name); the room name and the
// identity come from the token, base64url JSON {"room":…,"identity":…}. Each member sees the others
// as RemoteParticipants, and what they publish as subscribed tracks, through `events`.
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.MutableSharedFlow
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject
import java.util.Base64

/** Every connected stand-in room of this process, by (server URL, room name); also the lock of all room state. */
internal object RoomRegistry {
    val rooms = HashMap<Pair<String, String>, MutableList<Room>>()
}

class Room internal constructor() {
    // Replayed: the real client delivers who is already there after connect's network round trips, by
    // when a collector launched beside connect (as the call overlay's) listens; here they come at once.
    private val flow = MutableSharedFlow<RoomEvent>(replay = 256)
    val events = EventListenable<RoomEvent>(flow)
    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(RoomRegistry) { LinkedHashMap(remotes) }
    private var key: Pair<String, String>? = null
    private var autoSubscribe = true

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token)))
        val k = url to claims.getString("room")
        synchronized(RoomRegistry) {
            if (key != null) return
            key = k
            autoSubscribe = options.autoSubscribe
            localParticipant.identity = Participant.Identity(claims.getString("identity"))
            val others = RoomRegistry.rooms.getOrPut(k) { mutableListOf() }
            others.forEach { it.joined(localParticipant); joined(it.localParticipant) }
            others += this
        }
    }

    fun disconnect() {
        synchronized(RoomRegistry) {
            val k = key ?: return
            RoomRegistry.rooms[k]?.let { it.remove(this); if (it.isEmpty()) RoomRegistry.rooms.remove(k) }
            localParticipant.identity?.let { me -> RoomRegistry.rooms[k]?.forEach { it.left(me) } }
            remotes.clear()
            key = null
        }
    }

    fun release() = disconnect()

    /** Nothing to set up: the stand-in renderer draws no frames. */
    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) {}

    internal fun peers(): List<Room> = key?.let { RoomRegistry.rooms[it] }.orEmpty().filter { it !== this }

    /** A member arrived: it becomes a remote participant with what it already publishes. */
    internal fun joined(other: LocalParticipant) {
        val p = RemoteParticipant(other.identity ?: return)
        remotes[p.identity!!] = p
        flow.tryEmit(RoomEvent.ParticipantConnected(this, p))
        other.publications.forEach { (source, pub) -> subscribe(p, source, pub.track ?: return@forEach) }
    }

    /** A member left: its tracks go, then the member. */
    internal fun left(from: Participant.Identity) {
        val p = remotes.remove(from) ?: return
        p.publications.keys.toList().forEach { unsubscribe(p, it) }
        flow.tryEmit(RoomEvent.ParticipantDisconnected(this, p))
    }

    /** A member published (local != null) or unpublished its track of this source. */
    internal fun relay(from: Participant.Identity, source: Track.Source, local: Track?) {
        val p = remotes[from] ?: return
        unsubscribe(p, source)
        if (local != null) subscribe(p, source, local)
    }

    private fun subscribe(p: RemoteParticipant, source: Track.Source, local: Track) {
        val pub = TrackPublication(if (local is VideoTrack) VideoTrack() else Track())
        p.publications[source] = pub
        if (autoSubscribe) flow.tryEmit(RoomEvent.TrackSubscribed(this, pub.track!!, pub, p))
    }

    private fun unsubscribe(p: RemoteParticipant, source: Track.Source) {
        val pub = p.publications.remove(source) ?: return
        if (autoSubscribe) flow.tryEmit(RoomEvent.TrackUnsubscribed(this, pub.track!!, pub, p))
    }
}
