/*
 * Sets the shared inviteOpen flag to true when invoked and never resets it.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenInviteAction(
    private val inviteOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        inviteOpen.value = true
    }
}
