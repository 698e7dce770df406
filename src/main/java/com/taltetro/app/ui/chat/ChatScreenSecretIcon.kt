/*
 * Draws the secret-chat toggle icon from secretMode. The State is read inside the composable, so
 * Compose redraws the icon when the mode changes.
 */
package com.taltetro.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

internal class ChatScreenSecretIcon(
    private val secretMode: State<Boolean>
) {
    @Composable
    operator fun invoke() {
        // When on, it shows a lock, the turn-off label and the brand tint. When off, it shows an
        // open lock, the enable label and the soft tint, so the description names what a tap would
        // do.
        Icon(
            if (secretMode.value) Icons.Filled.Lock else Icons.Filled.LockOpen,
            if (secretMode.value) L10n.tr("关闭密聊", "Turn off secret chat") else L10n.tr("开启密聊（端到端加密）", "Enable secret chat (E2EE)"),
            tint = if (secretMode.value) EColors.brand else EColors.inkSoft
        )
    }
}
