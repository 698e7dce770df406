/*
 * Sends an edit that replaces a message's text, either inside an encrypted envelope for a secret
 * peer or as a plain edit, then records the edit locally; any failure is stored as the error
 * instead.
 */
package com.taltetro.app.ui.chat

import com.taltetro.app.im.E2E
import com.taltetro.app.im.IM
import com.taltetro.app.im.Protocol

import io.openim.android.sdk.models.Message

import org.json.JSONObject

/** 发送编辑消息（替换原文）；私密会话只走加密信封，失败则不发送，非私密会话发普通编辑消息 */
internal suspend fun ChatViewModel.sendTextEdit(
    targetIsSecret: Boolean, peer: String?, editTarget: Message, text: String,
) {
    try {
        var sentOnSecret = false
        if (targetIsSecret && peer != null) {
            val inner = JSONObject()
                .put("kind", "edit")
                .put("targetClientMsgID", editTarget.clientMsgID ?: "")
                .put("text", text.trim())
            val envelope = E2E.buildSecretEnvelope(
                ctx, bridge, imToken, myUserID, peer, inner,
            )
            // A null envelope leaves the flag false, which the next check turns into an error
            // rather than a plaintext fallback.
            if (envelope != null) {
                IM.send(envelope, recvID = peer, groupID = "")
                sentOnSecret = true
            }
        }
        if (targetIsSecret && !sentOnSecret) {
            throw IllegalStateException("私密会话加密失败，编辑未发送")
        }
        if (!sentOnSecret) {
            val msg = Protocol.buildEdit(editTarget.clientMsgID ?: "", text.trim())
            IM.send(msg, recvID = peerUserID ?: "", groupID = groupID ?: "")
        }
        // 记录本地编辑
        _edits.value = _edits.value + (editTarget.clientMsgID.orEmpty() to text.trim())
    } catch (e: Throwable) {
        // Errors skip the local edit record, so the edit is only recorded after a send.
        _error.value = e.message
    }
}
