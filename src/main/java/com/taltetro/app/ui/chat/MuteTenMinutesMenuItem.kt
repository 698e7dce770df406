package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

import io.openim.android.sdk.models.GroupMembersInfo

internal class MuteTenMinutesMenuItem(
    private val vm: ChatViewModel,
    private val memberMenuFor: MutableState<String?>,
    private val m: GroupMembersInfo,
) : Function0<Unit> {
    override fun invoke() {
        // Matches MuteForeverMenuItem except its action passes 600L instead of 100 years.
        memberMenuFor.value = null
        vm.groupAction(MuteMemberTenMinutesAction(m))
    }
}
