/*
 * Click handler that closes the member menu and hands MuteMemberForeverAction for m to
 * vm.groupAction.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

import io.openim.android.sdk.models.GroupMembersInfo

/** 同上（[MakeOwnerMenuItem]）：禁言项点击收口到 [ChatViewModel.groupAction]。 */
internal class MuteForeverMenuItem(
    private val vm: ChatViewModel,
    private val memberMenuFor: MutableState<String?>,
    private val m: GroupMembersInfo,
) : Function0<Unit> {
    override fun invoke() {
        memberMenuFor.value = null
        // The action takes the group ID as its argument, so only the member m is bound here.
        vm.groupAction(MuteMemberForeverAction(m))
    }
}
