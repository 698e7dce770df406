package com.taltetro.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.taltetro.app.im.IM

import io.openim.android.sdk.models.GroupMembersInfo

/**
 * Role changes and ownership transfer appear only for the owner. Mute and kick items appear for
 * every caller. Each click clears memberMenuFor before starting the group action.
 */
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
            DropdownMenuItem(text = { Text("Set admin") }, onClick = {
                memberMenuFor.value = null
                vm.groupAction { s -> IM.setGroupMemberRole(s, m.userID, 60) }
            })
        } else {
            // Demotes to level 20, which is below the admin threshold of 60.
            DropdownMenuItem(text = { Text("Remove admin") }, onClick = {
                memberMenuFor.value = null
                vm.groupAction { s -> IM.setGroupMemberRole(s, m.userID, 20) }
            })
        }
        DropdownMenuItem(text = { Text("Transfer to owner") }, onClick = {
            memberMenuFor.value = null
            vm.groupAction { s -> IM.transferGroupOwner(s, m.userID) }
        })
    }
    // A muteEndTime at or before now, including zero, counts as not muted and offers Mute instead.
    if (m.muteEndTime > System.currentTimeMillis()) {
        DropdownMenuItem(text = { Text("Unmute") }, onClick = {
            memberMenuFor.value = null
            vm.groupAction { s -> IM.cancelMutedGroupMember(s, m.userID) }
        })
    } else {
        // 3600 seconds is one hour, matching the label.
        DropdownMenuItem(text = { Text("Mute 1h") }, onClick = {
            memberMenuFor.value = null
            vm.groupAction { s -> IM.muteGroupMember(s, 3600, m.userID) }
        })
    }
    DropdownMenuItem(text = { Text("Kick from group") }, onClick = {
        memberMenuFor.value = null
        vm.groupAction { s -> IM.kickMember(s, m.userID) }
    })
}
