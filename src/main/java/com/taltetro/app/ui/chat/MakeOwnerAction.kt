package com.taltetro.app.ui.chat

import com.taltetro.app.im.IM

import io.openim.android.sdk.models.GroupMembersInfo

/** 在给定群中把 [m] 的角色设为 100（群主）。 */
internal class MakeOwnerAction(
    private val m: GroupMembersInfo,
) : suspend (String) -> Unit {
    /**
     * Owner comes from setMemberRole with role 100, unlike TransferOwnerAction.
     */
    override suspend fun invoke(gid: String) { IM.setMemberRole(gid, m.userID, 100) }
}
