/*
 * Click handler for the make-admin entry: it closes the member menu, then hands MakeAdminAction,
 * role 60, for m to vm.groupAction.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

import io.openim.android.sdk.models.GroupMembersInfo

internal class MakeAdminMenuItem(
    private val vm: ChatViewModel,
    private val memberMenuFor: MutableState<String?>,
    private val m: GroupMembersInfo,
) : Function0<Unit> {
    override fun invoke() {
        memberMenuFor.value = null
        vm.groupAction(MakeAdminAction(m))
    }
}
