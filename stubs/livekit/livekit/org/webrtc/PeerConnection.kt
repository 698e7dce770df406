// Stand-in for WebRTC's PeerConnection as bundled with LiveKit (livekit.org.webrtc): only the ICE
// server description and its builder; the stand-in opens no connections.
package livekit.org.webrtc

class PeerConnection private constructor() {
    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder { this.username = username; return this }
            fun setPassword(password: String): Builder { this.password = password; return this }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }
}
