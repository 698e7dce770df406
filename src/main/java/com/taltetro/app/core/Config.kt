package com.taltetro.app.core

/** App-wide switches and endpoints. */
object Config {
    const val SHOW_SECRET_CHAT = true
    const val SHOW_MOMENTS = true
    /** Whether self-signed TLS certificates are trusted. Off by default. */
    const val TRUST_SELF_SIGNED = false

    /** Origin of a local server (system property `taltetro.server`); when set, the endpoints derive from it. */
    private val SERVER: String? get() = System.getProperty("taltetro.server")?.removeSuffix("/")

    val IM_API: String get() = SERVER?.let { "$it/api" } ?: "https://im.messenger.example/api"
    val CHAT_API: String get() = SERVER?.let { "$it/chat" } ?: "https://im.messenger.example/chat"
    /**
     * WEB_ORIGIN strips a trailing /bridge from this, so a path that does not end in /bridge
     * leaves the whole URL as the origin.
     */
    val BRIDGE_API: String get() = SERVER?.let { "$it/bridge" } ?: "https://im.messenger.example/bridge"
    val IM_WS: String get() = SERVER?.let { "ws://${it.substringAfter("://")}/msg_gateway" } ?: "wss://im.messenger.example/msg_gateway"

    /** Origin without the /bridge suffix. */
    val WEB_ORIGIN: String get() = BRIDGE_API.removeSuffix("/bridge")

    // System bot user IDs.
    const val AI_BOT_ID = "bot_ai"
    const val MGR_BOT_ID = "bot_manager"
    /** Bot avatar images, served under the web origin. */
    val AI_BOT_FACE: String get() = "$WEB_ORIGIN/brand/bot-ai.png"
    /**
     * Like the line above, this is a getter that rebuilds the URL from WEB_ORIGIN on every read.
     */
    val MGR_BOT_FACE: String get() = "$WEB_ORIGIN/brand/bot-manager.png"

    // OpenIM PlatformID for Android.
    const val PLATFORM_ANDROID = 2

    /**
     * `extendedData` marker for channel messages; [CHANNEL_EX_LEGACY] is the older
     * marker that is still recognized as a fallback.
     */
    const val CHANNEL_EX = "taltetro:channel"
    const val CHANNEL_EX_LEGACY = "klyro:channel"
}
