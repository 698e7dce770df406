/*
 * Starts announcement editing by seeding the shared draft from the group's notification, then
 * raising the editing flag.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState
import io.openim.android.sdk.models.GroupInfo

class AnnouncementEditAction(
    private val groupInfo: GroupInfo?,
    private val draftState: MutableState<String>,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A null group or null notification gives an empty draft.
        draftState.value = groupInfo?.notification.orEmpty(); editingState.value = true
    }
}
