/*
 * Closes the attachment menu, then sets effectOpen to true within the same invocation.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenEffectAction(
    private val attachOpen: MutableState<Boolean>,
    private val effectOpen: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() { attachOpen.value = false; effectOpen.value = true }
}
