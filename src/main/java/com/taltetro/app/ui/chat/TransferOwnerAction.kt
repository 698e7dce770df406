/*
 * Hands ownership of the given group to member m through IM.transferOwner, instead of changing its
 * role.
 */
package com.taltetro.app.ui.chat

import com.taltetro.app.im.IM

import io.openim.android.sdk.models.GroupMembersInfo

internal class TransferOwnerAction(
    private val m: GroupMembersInfo,
) : suspend (String) -> Unit {
    override suspend fun invoke(gid: String) { IM.transferOwner(gid, m.userID) }
}
