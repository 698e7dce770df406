/*
 * Saves the pressed message to the user's starred items through BridgeApi on the given coroutine
 * scope, then reports the outcome in a short Toast. The stored item carries the sender nickname or
 * ID, content type, send time and a brief snapshot taken from briefOf.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi

import io.openim.android.sdk.models.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** ChatScreen 长按菜单：收藏消息，结果用 Toast 提示。 */
internal class StarMessageAction(
    private val scope: CoroutineScope,
    private val bridge: BridgeApi,
    private val imToken: String?,
    private val myUserID: String?,
    private val msg: Message,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The request runs in scope.launch, so invoke returns at once and the Toast appears only
        // after the bridge call finishes.
        scope.launch {
            // runCatching turns any exception from starAdd into the failure Toast, which shows the
            // exception message.
            runCatching {
                // The snapshot is cut to 500 chars, chatId is always "", and a missing client ID is
                // sent as an empty id.
                bridge.starAdd(
                    imToken, myUserID,
                    BridgeApi.StarItem(
                        id = msg.clientMsgID ?: "",
                        chatId = "",
                        senderNickname = msg.senderNickname ?: msg.sendID ?: "",
                        contentType = msg.contentType,
                        snapshot = briefOf(msg).take(500),
                        sendTime = msg.sendTime,
                    ),
                )
            }.onSuccess { Toast.makeText(context, L10n.tr("已收藏", "Saved"), Toast.LENGTH_SHORT).show() }
                .onFailure { Toast.makeText(context, "收藏失败: ${it.message}", Toast.LENGTH_SHORT).show() }
        }
    }
}
