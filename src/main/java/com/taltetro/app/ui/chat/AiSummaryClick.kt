/*
 * Turns the current message list into an AI-summary request, runs it in the given scope, and
 * either stores the reply in summaryResult or shows a failure toast. summaryLoading serves as both
 * the busy guard and the flag that AiSummaryIcon tints by.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.taltetro.app.data.BridgeApi

import io.openim.android.sdk.models.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** click handler of the AI-summary top-bar button — summarizes the last 50 text messages. */
internal class AiSummaryClick(
    private val scope: CoroutineScope,
    private val summaryLoading: MutableState<Boolean>,
    private val bridge: BridgeApi,
    private val imToken: String,
    private val myUserID: String,
    private val messages: State<List<Message>>,
    private val summaryResult: MutableState<BridgeApi.AiSummary?>,
    private val context: Context,
) : () -> Unit {

    override fun invoke() {
        // Taps while a request is in flight are ignored.
        if (summaryLoading.value) return
        // Set before launching, so a second tap that arrives before the coroutine starts is
        // already rejected.
        summaryLoading.value = true
        scope.launch {
            runCatching {
                // summarize the most recent 50 text messages (content type 101)
                val recent = messages.value
                    .filter { it.contentType == 101 }
                    .takeLast(50).map {
                        // The sender name falls back to sendID, then to an empty string, and
                        // missing text becomes an empty string.
                        BridgeApi.AiMsg(
                            it.sendID == myUserID,
                            it.senderNickname ?: it.sendID ?: "",
                            it.textElem?.content ?: "",
                        )
                    }
                // An exception from this call or from the mapping above is caught by runCatching
                // and surfaces as the toast.
                bridge.aiSummary(imToken, myUserID, recent)
            }
                .onSuccess { summaryResult.value = it }
                .onFailure { Toast.makeText(context, "总结失败: ${it.message}", Toast.LENGTH_SHORT).show() }
            // Cleared after either outcome so the button works again.
            summaryLoading.value = false
        }
    }

}
