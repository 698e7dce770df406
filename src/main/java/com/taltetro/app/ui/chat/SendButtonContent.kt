/*
 * Renders the send button's content: while slow-mode seconds remain it shows the countdown number
 * instead of an icon, otherwise a brand-tinted send or silent-send icon.
 */
package com.taltetro.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

//  SendButtonContent — renders the slow-mode countdown count OR a send (plane) /
//  silent (bell-off) icon depending on state.
class SendButtonContent(
    private val slowLeftState: MutableState<Int>,
    private val silentModeState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Zero or negative counts fall through to the icon, so slowLeftState 3 shows "3" while 0
        // shows the icon.
        if (slowLeftState.value > 0) {
            Text(
                slowLeftState.value.toString(),
                color = EColors.inkSoft,
                style = MaterialTheme.typography.labelMedium,
            )
        } else {
            // The silent flag picks both the bell-off icon and the "Send silently" description, so
            // the two always agree.
            Icon(
                if (silentModeState.value) Icons.Filled.NotificationsOff
                else Icons.AutoMirrored.Filled.Send,
                contentDescription = if (silentModeState.value) L10n.tr("静音发送", "Send silently")
                else L10n.tr("发送", "Send"),
                tint = EColors.brand,
            )
        }
    }
}
