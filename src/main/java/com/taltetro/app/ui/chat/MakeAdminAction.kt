package com.taltetro.app.ui.chat

import com.taltetro.app.im.IM

import io.openim.android.sdk.models.GroupMembersInfo

/** 在给定群中把 [m] 的角色设为 60（管理员）。 */
internal class MakeAdminAction(
    private val m: GroupMembersInfo,
) : suspend (String) -> Unit {
    /**
     * Same call as MakeOwnerAction; only the role value (60, admin) differs.
     */
    override suspend fun invoke(gid: String) { IM.setMemberRole(gid, m.userID, 60) }
}
