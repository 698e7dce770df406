// Stand-in for the LiveKit Android client's entry points (io.livekit.android.LiveKit, RoomOptions,
// ConnectOptions, LiveKitOverrides): no media, no server. See room/Room.kt for how rooms meet.
package io.livekit.android

import android.content.Context
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room
import livekit.org.webrtc.PeerConnection

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room()
}

class LiveKitOverrides

class RoomOptions(val e2eeOptions: E2EEOptions? = null)

class ConnectOptions(
    val autoSubscribe: Boolean = true,
    val iceServers: List<PeerConnection.IceServer>? = null,
)
