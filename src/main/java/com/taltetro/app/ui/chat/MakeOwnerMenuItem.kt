/*
 * Click handler that closes the member menu and passes MakeOwnerAction, which sets role 100 for m,
 * to the view model.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

import io.openim.android.sdk.models.GroupMembersInfo

/**
 * 群成员管理菜单条目的点击处理：关闭 [memberMenuFor]，再通过
 * [ChatViewModel.groupAction] 执行对应的操作。
 */
internal class MakeOwnerMenuItem(
    private val vm: ChatViewModel,
    private val memberMenuFor: MutableState<String?>,
    private val m: GroupMembersInfo,
) : Function0<Unit> {
    override fun invoke() {
        // The menu state is cleared before groupAction is called, so the menu is closed whatever
        // groupAction does.
        memberMenuFor.value = null
        vm.groupAction(MakeOwnerAction(m))
    }
}
