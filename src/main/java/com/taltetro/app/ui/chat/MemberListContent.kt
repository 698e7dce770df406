/*
 * Adds one row per group member to a lazy list scope, showing avatar, name, mute state and role
 * badge, with an anchored dropdown for member actions. The dropdown is expanded only while the
 * shared memberMenuFor state holds this row's user ID, so that one state value controls which
 * member's menu is open. Row keys and content types come from GroupPanelItemKey and
 * GroupPanelItemContentType, built over the same members list the rows read by index.
 */
package com.taltetro.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.common.Avatar
import com.taltetro.app.ui.theme.EColors

import io.openim.android.sdk.models.GroupMembersInfo

/** 成员列表正文。 */
internal class MemberListContent(
    private val members: List<GroupMembersInfo>,
    private val myUserID: String,
    private val isOwner: Boolean,
    private val isAdmin: Boolean,
    private val memberMenuFor: MutableState<String?>,
    private val vm: ChatViewModel,
) : (LazyListScope) -> Unit {
    @OptIn(ExperimentalFoundationApi::class)
    override fun invoke(listScope: LazyListScope) {
        listScope.items(
        count = members.size,
        key = GroupPanelItemKey({ memberUserIdSelector(it as GroupMembersInfo) }, members),
        contentType = GroupPanelItemContentType(GroupPanelItemNoContentType, members),
    ) { index ->
        val m = members[index]
        // isMe adds the "(me)" suffix and stops a user from managing their own row.
        val isMe = m.userID == myUserID
        // 角色等级：100 = 群主，60 = 管理员
        val canManage = !isMe && (isOwner || (isAdmin && m.roleLevel < 60))

        // Box gives the DropdownMenu this row as its anchor.
        Box {
            // Long press goes through OpenMemberMenuItem with canManage, and the plain click
            // handler is NoOpMenuItem.
            Row(
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onLongClick = OpenMemberMenuItem(canManage, m, memberMenuFor),
                        onClick = NoOpMenuItem,
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(m.nickname, m.faceURL, size = 32.dp)
                Spacer(Modifier.width(8.dp))
                // Only a null nickname falls back to the user ID, so an empty nickname is shown as
                // it is.
                Text(
                    text = (m.nickname ?: m.userID) + if (isMe) L10n.tr("（我）", " (me)") else "",
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                )
                // A muteEndTime not later than System.currentTimeMillis(), such as 0, shows no
                // muted badge.
                if (m.muteEndTime > System.currentTimeMillis()) {
                    Text(
                        L10n.tr("禁言中 ", "Muted "),
                        style = MaterialTheme.typography.labelMedium,
                        color = EColors.danger,
                    )
                }
                // Only levels 100 and 60 get a badge, and any other level shows none.
                when (m.roleLevel) {
                    100 -> Text(L10n.tr("群主", "Owner"), style = MaterialTheme.typography.labelMedium, color = EColors.brand)
                    60 -> Text(L10n.tr("管理员", "Admin"), style = MaterialTheme.typography.labelMedium, color = EColors.brandDark)
                    else -> {}
                }
            }

            // 长按可管理的成员弹出操作菜单
            DropdownMenu(
                expanded = memberMenuFor.value == m.userID,
                onDismissRequest = ClearMemberMenuItem(memberMenuFor),
            ) {
                // The owner's and admins' actions on this member (role, mute, kick).
                GroupMemberMenuItems(isOwner, m, vm, memberMenuFor)
            }
        }
    }
    }
}
