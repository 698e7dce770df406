/*
 * Builds the handler that schedules a message for a number of minutes from now. It checks the
 * input locally, then calls bridge.scheduleCreate on the given scope. On success it clears the
 * text, shows a toast and reloads the list into items.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun scheduleDialogSend(
    context: Context,
    scope: CoroutineScope,
    bridge: BridgeApi,
    imToken: String,
    myUserID: String,
    recvID: String,
    groupID: String,
    text: MutableState<String>,
    minutes: MutableState<String>,
    items: MutableState<List<BridgeApi.ScheduleItem>>
): () -> Unit =
    {
        val body = text.value.trim()
        val mins = minutes.value.toLongOrNull() ?: 0L
        if (body.isNotBlank() && mins > 0) {
            // The network call runs on the caller's scope, so the handler returns before it
            // completes.
            scope.launch {
                // runCatching routes any thrown error to onFailure instead of letting it escape
                // the coroutine.
                runCatching {
                    // The send time is absolute milliseconds: 15 minutes adds 900,000 ms to the
                    // current time.
                    bridge.scheduleCreate(
                        imToken, myUserID, recvID, groupID,
                        body,
                        System.currentTimeMillis() + mins * 60_000
                    )
                }.onSuccess {
                    // Minutes are kept, so the next message can reuse the same delay.
                    text.value = ""
                    Toast.makeText(context, com.taltetro.app.core.L10n.tr("已创建", "Created"), Toast.LENGTH_SHORT).show()
                    // Reloads the list so the new entry appears in items.
                    scheduleDialogRefresh(scope, bridge, imToken, myUserID, items)
                }.onFailure {
                    Toast.makeText(context, "创建失败: ${it.message}", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Also reached when minutes are empty or zero, because unparsable text becomes 0.
            Toast.makeText(context, com.taltetro.app.core.L10n.tr("请填写内容和时间", "Enter content and time"), Toast.LENGTH_SHORT).show()
        }
    }
