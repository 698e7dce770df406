/*
 * Translates the pressed message's current text with the bridge's AI translate call. The result
 * appears with a globe prefix in a long Toast, and errors appear in a short Toast.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import com.taltetro.app.data.BridgeApi

import io.openim.android.sdk.models.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** ChatScreen 长按菜单：用 AI 翻译消息，Toast 展示。 */
internal class TranslateMessageAction(
    private val msg: Message,
    private val msgID: String,
    private val scope: CoroutineScope,
    private val edits: androidx.compose.runtime.State<Map<String, String>>,
    private val secretTexts: androidx.compose.runtime.State<Map<String, String>>,
    private val bridge: BridgeApi,
    private val imToken: String?,
    private val myUserID: String?,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The text is resolved before launching, in the same order as editing: a local edit, then
        // secret plaintext, then the message body.
        val text = edits.value[msg.clientMsgID ?: ""] ?: secretPlainOf(secretTexts.value[msgID]) ?: textOf(msg)
        scope.launch {
            // Exceptions from aiTranslate end in onFailure and do not escape the coroutine.
            runCatching { bridge.aiTranslate(imToken, myUserID, text) }
                .onSuccess { Toast.makeText(context, "🌐 $it", Toast.LENGTH_LONG).show() }
                .onFailure { Toast.makeText(context, "翻译失败: ${it.message}", Toast.LENGTH_SHORT).show() }
        }
    }
}
