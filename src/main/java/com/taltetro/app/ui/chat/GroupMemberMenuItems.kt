/*
 * Builds the dropdown entries for one group member. Role entries appear only when isOwner is true,
 * mute entries switch on whether the member's mute is still running, and the kick entry is always
 * shown. Each inline handler first clears memberMenuFor to close the menu, then runs its IM call
 * through vm.groupAction.
 */
package com.taltetro.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.taltetro.app.core.L10n
import com.taltetro.app.im.IM

import io.openim.android.sdk.models.GroupMembersInfo

@Composable
internal fun ColumnScope.GroupMemberMenuItems(
    isOwner: Boolean,
    m: GroupMembersInfo,
    vm: ChatViewModel,
    memberMenuFor: MutableState<String?>,
) {
    if (isOwner) {
        // Role levels: below 60 is a plain member, 60 and above is an admin
        if (m.roleLevel < 60) {
            DropdownMenuItem(text = { Text("Set admin") }, onClick = MakeAdminMenuItem(vm, memberMenuFor, m))
            DropdownMenuItem(text = { Text("Transfer to owner") }, onClick = TransferOwnerMenuItem(vm, memberMenuFor, m))
        } else {
            // Role 20 is below 60, so the member gets the plain-member entries the next time the
            // menu is built.
            DropdownMenuItem(text = { Text("Remove admin") }, onClick = {
                memberMenuFor.value = null
                vm.groupAction { s -> IM.setMemberRole(s, m.userID, 20) }
            })
            // Role 100 hands the group over, as the transfer above does for a plain member.
            DropdownMenuItem(text = { Text(L10n.tr("设为群主", "Make owner")) }, onClick = MakeOwnerMenuItem(vm, memberMenuFor, m))
        }
    }
    // muteEndTime is compared with epoch milliseconds, so an end time of zero or one in the past
    // counts as not muted.
    if (m.muteEndTime > System.currentTimeMillis()) {
        // Unmuting sends a duration of 0L to muteMember.
        DropdownMenuItem(text = { Text("Unmute") }, onClick = {
            memberMenuFor.value = null
            vm.groupAction { s -> IM.muteMember(s, m.userID, 0L) }
        })
    } else {
        DropdownMenuItem(text = { Text(L10n.tr("禁言 10 分钟", "Mute 10 min")) }, onClick = MuteTenMinutesMenuItem(vm, memberMenuFor, m))
        // 3600 matches the one-hour label when counted as seconds.
        DropdownMenuItem(text = { Text("Mute 1h") }, onClick = {
            memberMenuFor.value = null
            vm.groupAction { s -> IM.muteMember(s, m.userID, 3600L) }
        })
        DropdownMenuItem(text = { Text(L10n.tr("永久禁言", "Mute forever")) }, onClick = MuteForeverMenuItem(vm, memberMenuFor, m))
    }
    // This entry does not depend on isOwner.
    DropdownMenuItem(text = { Text("Kick from group") }, onClick = {
        memberMenuFor.value = null
        vm.groupAction { s -> IM.kickMember(s, m.userID) }
    })
}
