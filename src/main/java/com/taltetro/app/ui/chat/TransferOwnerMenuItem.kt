/*
 * Click handler that closes the member menu and asks vm.groupAction to run TransferOwnerAction for
 * m.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

import io.openim.android.sdk.models.GroupMembersInfo

internal class TransferOwnerMenuItem(
    private val vm: ChatViewModel,
    private val memberMenuFor: MutableState<String?>,
    private val m: GroupMembersInfo,
) : Function0<Unit> {
    override fun invoke() {
        // The menu state is cleared before groupAction is called, so the menu closes first.
        memberMenuFor.value = null
        vm.groupAction(TransferOwnerAction(m))
    }
}
