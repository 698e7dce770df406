/*
 * Creates a poll on the server, then sends a chat message for the returned poll ID; a failure in
 * either step shows a toast.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.Protocol

suspend fun createPoll(
    api: BridgeApi, imToken: String, myUserID: String, question: String, options: List<String>, multi: Boolean, anonymous: Boolean,
    model: ChatViewModel, context: Context,
) {
    runCatching {
        val pollId = api.pollCreate(imToken, myUserID, question, options, multi, anonymous)
        val msg = Protocol.buildPollMessage(pollId, question)
        // Runs only after pollCreate returns an ID, so a failed create sends no message.
        model.sendBuilt(msg)
    }.onFailure { Toast.makeText(context, "创建投票失败: ${it.message}", Toast.LENGTH_SHORT).show() }
}
