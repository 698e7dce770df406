package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

/** click handler that marks the schedule UI as open. */
internal class ScheduleOpenAction(private val scheduleOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only sets true; this handler never closes the schedule UI.
        scheduleOpen.value = true
    }
}
