/*
 * Click callback that transcribes a voice message inside a coroutine on the given scope. It first
 * checks that the sound element has a source URL, then shows a progress toast. Next it passes the
 * URL, token and user ID to the bridge's aiTranscribe. Finally it shows either the returned text
 * or the error message as a toast.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TranscribeVoiceAction(
    private val scope: CoroutineScope,
    private val msg: Message,
    private val context: Context,
    private val bridge: BridgeApi,
    private val imToken: String,
    private val myUserID: String,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val sourceURL = msg.soundElem?.sourceUrl
            // A missing sound element, a null URL and a blank URL all stop here, because the
            // bridge needs an uploaded source to transcribe.
            if (sourceURL.isNullOrBlank()) {
                Toast.makeText(
                    context,
                    L10n.tr("语音未上传完成", "Voice not uploaded yet"),
                    Toast.LENGTH_SHORT,
                ).show()
                return@launch
            }
            Toast.makeText(context, L10n.tr("识别中…", "Transcribing…"), Toast.LENGTH_SHORT).show()
            // runCatching routes any exception thrown by the bridge call to the failure toast, so
            // the exception does not propagate out of the launched coroutine.
            runCatching { bridge.aiTranscribe(imToken, myUserID, sourceURL) }
                .onSuccess { text ->
                    Toast.makeText(context, "📝 $text", Toast.LENGTH_LONG).show()
                }.onFailure { e ->
                    Toast.makeText(
                        context,
                        "转文字失败: ${e.message}",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
        }
    }
}
