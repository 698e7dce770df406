package com.taltetro.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

/** icon head of the video-call top-bar button, greyed out when the peer has disallowed calls. */
@Composable
internal fun VideoCallIcon(peerAllowCalls: MutableState<Boolean>) {
    // Reading peerAllowCalls.value here makes the tint recompose whenever the peer's call setting
    // changes, matching the check in ChatScreenVideoCallAction.
    Icon(Icons.Filled.Videocam,
        L10n.tr("视频通话", "Video call"),
        tint = if (peerAllowCalls.value) EColors.brand else EColors.inkSoft)
}
