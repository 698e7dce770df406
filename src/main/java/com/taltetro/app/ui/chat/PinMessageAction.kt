/*
 * Pins the pressed message in the current group: vm.groupAction hands the group ID to the lambda,
 * which sends a pinned entry through Protocol.
 */
package com.taltetro.app.ui.chat

import com.taltetro.app.im.Protocol

import io.openim.android.sdk.models.Message

/** ChatScreen 长按菜单：群内置顶一条消息（附最多 120 字的摘要）。 */
internal class PinMessageAction(
    private val vm: ChatViewModel,
    private val msg: Message,
) : () -> Unit {
    override fun invoke() {
        // The entry holds the client ID (empty if absent), a summary of at most 120 characters,
        // the nickname or else sender ID, and the local time in milliseconds.
        vm.groupAction { gid ->
            Protocol.pinMessageInGroup(
                gid,
                Protocol.PinnedEntry(
                    clientMsgID = msg.clientMsgID ?: "",
                    summary = briefOf(msg).take(120),
                    by = msg.senderNickname ?: msg.sendID ?: "",
                    ts = System.currentTimeMillis(),
                ),
            )
        }
    }
}
