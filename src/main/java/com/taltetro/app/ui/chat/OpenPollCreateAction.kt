/*
 * Closes the attachment menu, then sets pollCreateOpen to true, switching from the menu to poll
 * creation.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenPollCreateAction(
    private val attachOpen: MutableState<Boolean>,
    private val pollCreateOpen: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() { attachOpen.value = false; pollCreateOpen.value = true }
}
