/*
 * Sends a vote for option i and, on success, shows the poll the bridge returns; a failure shows a
 * toast.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.taltetro.app.data.BridgeApi
import com.taltetro.app.data.BridgeApi.Poll

internal suspend fun votePoll(
    p: Poll,
    chosen: Boolean,
    i: Int,
    bridge: BridgeApi,
    imToken: String,
    myUserID: String,
    pollState: MutableState<Poll>,
    context: Context,
    busy: MutableState<Boolean>,
) {
    // Multi-choice polls toggle the option; an empty selection falls back to the tapped option.
    val opts = if (p.multi) (if (chosen) p.myVote - i else p.myVote + i) else listOf(i)
    // Example: in a multi poll where myVote holds only 1, tapping chosen option 1 sends 1 again.
    runCatching { bridge.pollVote(imToken, myUserID, p.pollID, opts.ifEmpty { listOf(i) }) }
        .onSuccess { pollState.value = it }
        .onFailure { Toast.makeText(context, "投票失败: ${it.message}", Toast.LENGTH_SHORT).show() }
    // Reset after either outcome, success or failure.
    busy.value = false
}
