/*
 * Forwards messages one by one to a single target and reports how many succeeded.
 */
package com.taltetro.app.ui.chat

import com.taltetro.app.im.IM

import io.openim.android.sdk.models.Message

/** 批量转发：逐条 createForward + 发给 target. */
internal suspend fun ChatViewModel.forwardMany(
        msgs: List<Message>,
        recvID: String?,
        gid: String?,
        onDone: (count: Int) -> Unit,
) {
    var n = 0
    msgs.forEach { m ->
        runCatching {
            val forwarded = IM.createForward(m)
            IM.send(forwarded, recvID ?: "", gid ?: "")
            // Reached only if both calls succeed; failures are skipped silently.
            n++
        }
    }
    onDone(n)
}
