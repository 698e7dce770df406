/*
 * Draws the voice call icon with a tint that shows, from peerAllowCalls, whether the peer
 * currently accepts calls.
 */
package com.taltetro.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

internal class ChatScreenVoiceCallIcon(
    private val peerAllowCalls: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Only the tint depends on the flag. The icon and label stay the same, so the button stays
        // visible when calls are blocked.
        Icon(
            Icons.Filled.Call,
            L10n.tr("语音通话", "Voice call"),
            tint = if (peerAllowCalls.value) EColors.brand else EColors.inkSoft
        )
    }
}
