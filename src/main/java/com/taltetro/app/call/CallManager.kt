package com.taltetro.app.call

import android.content.Context
import android.widget.Toast
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.IM
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * 通话信令与状态。信令是 IM 自定义消息：`taltetroSignal` = invite / ringing / accept / reject /
 * cancel / hangup，另带 `callType`、`room`、`isGroup`、`groupID`、`groupName`。
 * 房间令牌、服务器地址、ICE 与 E2EE 密钥按房间向 bridge 申请；来电在接听前不申请令牌，
 * 因为通话界面一拿到令牌就发布麦克风。
 */
object CallManager {
    private val _call = MutableStateFlow<CallState?>(null)
    val call: StateFlow<CallState?> = _call

    // Main, so signals, button presses and state changes run one at a time.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var appContext: Context? = null
    private var userID = ""
    private var imToken = ""
    private var signals: Job? = null

    /** After login and after each IM reconnect; only a new user restarts the signal listener. */
    @Synchronized
    fun bind(context: Context, userID: String, imToken: String) {
        appContext = context.applicationContext
        this.imToken = imToken
        if (signals?.isActive == true && this.userID == userID) return
        this.userID = userID
        signals?.cancel()
        signals = scope.launch { IM.newMessages.collect { onMessage(it) } }
    }

    fun startCall(peerUserID: String, peerName: String, callType: String) =
        start(CallState(newRoom(), peerUserID, null, peerName, callType, CallDir.OUT, CallStatus.CALLING))

    fun startGroupCall(groupID: String, name: String, callType: String) =
        start(CallState(newRoom(), "", groupID, name, callType, CallDir.OUT, CallStatus.CALLING, isGroup = true))

    /** Answers the ringing call; only now is the room token fetched. */
    fun acceptCall() {
        val c = _call.value?.takeIf { it.dir == CallDir.IN && it.status == CallStatus.RINGING } ?: return
        _call.value = c.copy(status = CallStatus.ACTIVE)
        scope.launch { runCatching { join(c.room); send(c, "accept") }.onFailure { fail(c) } }
    }

    /** The overlay's one red button: declines a ringing call, cancels my outgoing one, hangs up an active one. */
    fun endCall() {
        val c = _call.value ?: return
        _call.value = null
        val signal = when {
            c.status == CallStatus.ACTIVE -> "hangup"
            c.dir == CallDir.IN -> "reject"
            else -> "cancel"
        }
        scope.launch { runCatching { send(c, signal) } }
    }

    private fun newRoom() = "call_" + UUID.randomUUID().toString().replace("-", "")

    private fun start(c: CallState) {
        // One call at a time.
        if (_call.value != null) return
        _call.value = c
        scope.launch { runCatching { send(c, "invite"); join(c.room) }.onFailure { fail(c) } }
    }

    /** Fetches the room token; the overlay connects and publishes the microphone once it is in the state. */
    private suspend fun join(room: String) {
        val t = BridgeApi().callToken(imToken, userID, room)
        _call.update { if (it?.room == room) it.copy(wsUrl = t.wsUrl, lkToken = t.token, iceServers = t.iceServers, e2eeKey = t.e2eeKey) else it }
    }

    private fun fail(c: CallState) {
        if (_call.value?.room != c.room) return
        endCall()
        appContext?.let { Toast.makeText(it, L10n.tr("通话失败", "Call failed"), Toast.LENGTH_SHORT).show() }
    }

    /** A group caller signals the whole group; everyone else signals the one peer. The invite goes with a push. */
    private suspend fun send(c: CallState, signal: String) {
        val data = JSONObject().put("taltetroSignal", signal).put("callType", c.callType).put("room", c.room)
            .put("isGroup", c.isGroup).put("groupID", c.groupID ?: "").put("groupName", if (c.isGroup) c.peerNick else "")
        val msg = IM.createCustom(data.toString())
        val toGroup = c.isGroup && c.dir == CallDir.OUT
        val recvID = if (toGroup) "" else c.peerID
        val groupID = if (toGroup) c.groupID ?: "" else ""
        if (signal == "invite") IM.send(msg, recvID, groupID) else IM.sendSilent(msg, recvID, groupID)
    }

    private suspend fun onMessage(msg: Message) {
        if (msg.contentType != 110 || msg.sendID == userID) return
        val p = runCatching { JSONObject(msg.customElem?.data ?: "") }.getOrNull() ?: return
        val room = p.optString("room").ifEmpty { return }
        val cur = _call.value
        when (p.optString("taltetroSignal")) {
            "invite" -> {
                val isGroup = p.optBoolean("isGroup")
                val from = msg.sendID ?: return
                val c = CallState(
                    room, from, p.optString("groupID").takeIf { isGroup },
                    if (isGroup) p.optString("groupName") else msg.senderNickname?.ifEmpty { null } ?: from,
                    p.optString("callType"), CallDir.IN, CallStatus.RINGING, isGroup,
                )
                // Busy with another call: decline this one at once.
                if (cur == null) { _call.value = c; runCatching { send(c, "ringing") } }
                else if (cur.room != room) runCatching { send(c, "reject") }
            }
            "ringing" -> if (cur?.room == room && cur.status == CallStatus.CALLING) _call.value = cur.copy(status = CallStatus.RINGING)
            "accept" -> if (cur?.room == room && cur.dir == CallDir.OUT && cur.status != CallStatus.ACTIVE) _call.value = cur.copy(status = CallStatus.ACTIVE)
            // In a group call one member declining or leaving does not end it for the others.
            "reject" -> if (cur?.room == room && !cur.isGroup) _call.value = null
            "cancel", "hangup" -> if (cur?.room == room && (!cur.isGroup || cur.status != CallStatus.ACTIVE)) _call.value = null
        }
    }
}
