package com.taltetro.app.ui.chat

import com.taltetro.app.im.IM

import io.openim.android.sdk.models.GroupMembersInfo

/** 在给定群中以时长 0 调用 [IM.muteMember]。 */
internal class MuteMemberForeverAction(
    private val m: GroupMembersInfo,
) : suspend (String) -> Unit {
    /**
     * Duration 0L is the only difference from MuteMemberTenMinutesAction's 600L.
     */
    override suspend fun invoke(gid: String) { IM.muteMember(gid, m.userID, 0L) }
}
