/*
 * Action that shows the attachment menu by setting attachOpen.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenAttachMenu(
    private val attachOpen: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() { attachOpen.value = true }
}
