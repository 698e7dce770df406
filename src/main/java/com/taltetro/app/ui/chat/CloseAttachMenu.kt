/*
 * Action that hides the attachment menu by clearing attachOpen.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class CloseAttachMenu(
    private val attachOpen: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() { attachOpen.value = false }
}
