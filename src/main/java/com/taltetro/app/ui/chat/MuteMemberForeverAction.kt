package com.taltetro.app.ui.chat

import com.taltetro.app.im.IM

import io.openim.android.sdk.models.GroupMembersInfo

/** 在给定群中以 100 年的时长调用 [IM.muteMember]（0 会解除禁言）。 */
internal class MuteMemberForeverAction(
    private val m: GroupMembersInfo,
) : suspend (String) -> Unit {
    /**
     * 100 years in seconds is the only difference from MuteMemberTenMinutesAction's 600L.
     */
    override suspend fun invoke(gid: String) { IM.muteMember(gid, m.userID, 100 * 365 * 86_400L) }
}
