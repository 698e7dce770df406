/*
 * Fills the chat input with the message's current text and starts editing it, taking a local edit
 * first, then secret plaintext, then the message body.
 */
package com.taltetro.app.ui.chat

import io.openim.android.sdk.models.Message

/** ChatScreen 长按菜单："编辑"——把消息当前文本回填到输入框并开始编辑该消息。 */
internal class EditMessageAction(
    private val msg: Message,
    private val msgID: String,
    private val vm: ChatViewModel,
    private val edits: androidx.compose.runtime.State<Map<String, String>>,
    private val secretTexts: androidx.compose.runtime.State<Map<String, String>>,
    private val input: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A local edit keyed by clientMsgID wins over secret plaintext keyed by msgID, which wins
        // over textOf.
        val current = edits.value[msg.clientMsgID ?: ""]
            ?: secretPlainOf(secretTexts.value[msgID]) ?: textOf(msg)
        input.value = current
        // The input is filled before editing starts.
        vm.startEdit(msg)
    }
}
