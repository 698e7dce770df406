/*
 * Picks the input hint text from shared state in a fixed priority: recording, then editing a
 * message, then secret mode, then the default formatting hint. Each choice comes from L10n.tr with
 * Chinese and English variants.
 */
package com.taltetro.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.taltetro.app.core.L10n
import io.openim.android.sdk.models.Message

internal class ChatInputPlaceholder(
    private val recording: MutableState<Boolean>,
    private val editing: State<Message?>,
    private val secretMode: State<Boolean>,
) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() = Text(
        if (recording.value) L10n.tr("录音中…再点麦克风发送", "Recording… tap mic again to send")
        else if (editing.value != null) L10n.tr("编辑消息…", "Edit message…")
        else if (secretMode.value) L10n.tr("密聊消息（端到端加密）", "Secret message (E2EE)")
        else L10n.tr("发消息…支持 **粗体** *斜体*", "Message… supports **bold** *italic*"),
    )
}
