/*
 * Ends announcement editing and hands the current draft text to the view model.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

class AnnouncementSaveAction(
    private val vm: ChatViewModel,
    private val editingState: MutableState<Boolean>,
    private val draftState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The editing flag drops before the view model's save call runs.
        editingState.value = false; vm.setAnnouncement(draftState.value)
    }
}
