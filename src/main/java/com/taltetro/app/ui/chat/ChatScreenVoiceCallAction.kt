/*
 * Builds a click handler for the voice call button that starts a call only when the peer's privacy
 * setting allows it.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.taltetro.app.core.L10n

internal class ChatScreenVoiceCallAction(
    private val onCall: (Boolean) -> Unit,
    private val context: Context,
    private val peerAllowCalls: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // If calls are blocked, a short toast explains why and onCall is never invoked.
        if (peerAllowCalls.value) onCall(false)
        else Toast.makeText(context, L10n.tr("对方在隐私设置里关闭了通话", "They disabled calls in privacy settings"), Toast.LENGTH_SHORT).show()
    }
}
