package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.taltetro.app.core.L10n

/** click handler of the video-call button: starts the call only when the peer allows calls,
 * otherwise shows a short hint. */
internal class ChatScreenVideoCallAction(
    private val onCall: (video: Boolean) -> Unit,
    private val context: Context,
    private val peerAllowCalls: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Read at click time, so a change to the peer's setting applies without rebuilding the
        // handler.
        if (peerAllowCalls.value) {
            // Always passes true, so this button only ever requests a video call.
            onCall(true)
        } else {
            Toast.makeText(
                context,
                L10n.tr("对方在隐私设置里关闭了通话",
                    "They disabled calls in privacy settings"),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

}
