/*
 * Inverts emojiOpen on each call, so repeated invocations alternate between true and false.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ToggleEmojiOpen(
    private val emojiOpen: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() { emojiOpen.value = !emojiOpen.value }
}
