package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

/** click handler that opens the group panel. */
internal class GroupPanelOpenAction(
    private val groupPanelOpen: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Setting true again while the panel is open changes nothing.
        groupPanelOpen.value = true
    }

}
