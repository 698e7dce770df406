/*
 * Asks the bridge to close the poll; only on success is the shown poll replaced by a closed copy,
 * while any failure leaves it unchanged and shows a toast.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.taltetro.app.data.BridgeApi
import com.taltetro.app.data.BridgeApi.Poll

internal suspend fun closePoll(
    bridge: BridgeApi,
    imToken: String,
    myUserID: String,
    p: Poll,
    pollState: MutableState<Poll>,
    context: Context,
) {
    runCatching { bridge.pollClose(imToken, myUserID, p.pollID) }
        .onSuccess { pollState.value = p.copy(closed = true) }
        .onFailure { Toast.makeText(context, "关闭失败: ${it.message}", Toast.LENGTH_SHORT).show() }
}
