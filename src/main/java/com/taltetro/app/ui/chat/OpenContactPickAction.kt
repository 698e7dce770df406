/*
 * Closes the attachment menu and then sets contactPickOpen to true, both in one call.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenContactPickAction(
    private val attachOpen: MutableState<Boolean>,
    private val contactPickOpen: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() { attachOpen.value = false; contactPickOpen.value = true }
}
