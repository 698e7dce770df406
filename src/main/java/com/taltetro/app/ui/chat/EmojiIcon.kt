/*
 * Draws the emoji icon with a label from L10n.tr. It is tinted with the brand colour while
 * emojiOpen is true and with inkSoft otherwise. Reading the state inside the composable makes the
 * icon re-tint whenever that state changes.
 */
package com.taltetro.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

internal class EmojiIcon(
    private val emojiOpen: MutableState<Boolean>,
) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() = Icon(
        Icons.Filled.EmojiEmotions,
        L10n.tr("表情", "Emoji"),
        tint = if (emojiOpen.value) EColors.brand else EColors.inkSoft,
    )
}
