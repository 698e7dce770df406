/*
 * Mutes member m in the given group for 600 seconds, which is ten minutes, through IM.muteMember.
 */
package com.taltetro.app.ui.chat

import com.taltetro.app.im.IM

import io.openim.android.sdk.models.GroupMembersInfo

internal class MuteMemberTenMinutesAction(
    private val m: GroupMembersInfo,
) : suspend (String) -> Unit {
    override suspend fun invoke(gid: String) { IM.muteMember(gid, m.userID, 600L) }
}
