package com.taltetro.app.call

import com.taltetro.app.data.BridgeApi

enum class CallDir { IN, OUT }

/** An ended call is no state at all (`CallManager.call` is null), so there is no ENDED here. */
enum class CallStatus { RINGING, CALLING, ACTIVE }

/**
 * One call as the overlay shows it. [peerID] is the user signals go to (the callee, or for an
 * incoming call the caller; empty for a group call I started, which signals [groupID]).
 * [lkToken], [wsUrl], [iceServers] and [e2eeKey] stay empty until the bridge gave a token for [room].
 */
data class CallState(
    val room: String,
    val peerID: String,
    val groupID: String?,
    val peerNick: String,
    val callType: String,
    val dir: CallDir,
    val status: CallStatus,
    val isGroup: Boolean = false,
    val wsUrl: String? = null,
    val lkToken: String? = null,
    val iceServers: List<BridgeApi.IceServer> = emptyList(),
    val e2eeKey: String? = null,
)
