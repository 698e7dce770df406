/*
 * Deletes every loaded message whose clientMsgID is in the selected set through the view model,
 * then leaves selection mode with an empty set.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.openim.android.sdk.models.Message

//  DeleteSelectedAction — deletes the selected messages
//  then exits selection.
class DeleteSelectedAction(
    private val vm: ChatViewModel,
    private val messagesState: State<List<Message>>,
    private val selectedState: MutableState<Set<String>>,
    private val selModeState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Selected ids that match no message in messagesState are dropped by the filter and never
        // reach deleteMany.
        vm.deleteMany(messagesState.value.filter { selectedState.value.contains(it.clientMsgID) })
        selModeState.value = false
        selectedState.value = emptySet()
    }
}
