/*
 * Shows the group panel dialog while groupPanelOpen is set, and the invite picker while inviteOpen
 * is set; the two flags are checked on their own. Each time the panel opens, a LaunchedEffect
 * loads the group's bots, the invite link (for admins only) and whether the group is in the public
 * directory, storing them in ChatUi. The panel content reads them from there. Leaving the group
 * closes the panel, then calls onBack.
 */
package com.taltetro.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.taltetro.app.core.L10n
import com.taltetro.app.im.IM
import com.taltetro.app.ui.common.Avatar

import io.openim.android.sdk.models.UserInfo

import kotlinx.coroutines.CoroutineScope

/**
 * The group panel ([GroupPanelDialogColumnContent]) with what it shows loaded on opening (bots, the current
 * invite link for admins, whether the group is in the public directory), and the invite picker it opens.
 */
@Composable
internal fun GroupDialogs(vm: ChatViewModel, ui: ChatUi, me: String, token: String, myRole: Int, scope: CoroutineScope, onBack: () -> Unit) {
    if (ui.groupPanelOpen.value) {
        val context = LocalContext.current
        // Roles of 60 and above count as admin in this panel.
        val isAdmin = myRole >= 60
        val close = { ui.groupPanelOpen.value = false }
        // The key is Unit, so the loads run once each time the panel enters composition, which is
        // each time it opens.
        LaunchedEffect(Unit) {
            // Without a group ID nothing is loaded, and the ChatUi values stay as they were.
            val gid = vm.groupID ?: return@LaunchedEffect
            // Each load is wrapped on its own, so a failed call leaves its value unchanged and
            // does not stop the next one.
            runCatching { vm.bridge.groupBots(token, me, gid) }.onSuccess { ui.bots.value = it }
            // The link is stored only when the reply's ok flag is set.
            if (isAdmin) runCatching { vm.bridge.groupInviteLink(token, me, gid, "get") }.onSuccess { if (it.ok) ui.inviteLink.value = it.link }
            // published becomes true when the directory list holds an entry with this group's ID.
            runCatching { vm.bridge.directoryList(token, me, gid) }.onSuccess { l -> ui.published.value = l.any { it.groupID == gid } }
        }
        // Turning off the platform width lets the card fill 94% of the screen width.
        Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Card(Modifier.fillMaxWidth(0.94f).verticalScroll(rememberScrollState())) {
                // The second-to-last flag is true only for a role of exactly 100, while isAdmin
                // follows the threshold of 60.
                GroupPanelDialogColumnContent(
                    vm, vm.groupInfo.collectAsState().value, vm.members.collectAsState().value, me, ui.inviteOpen, ui.bots,
                    ui.botBusy, vm.bridge, token, context, scope, myRole == 100, isAdmin, ui.announcementEditing,
                    ui.announcementDraft, vm.slowSec.collectAsState().value, ui.inviteLink, ui.published, ui.memberMenuFor,
                    onClose = close, onLeft = { close(); onBack() },
                )
            }
        }
    }
    // The invite picker is shown only while ui.inviteOpen is set.
    if (ui.inviteOpen.value) InvitePicker(vm, ui)
}

/** Ticks friends who are not members yet and invites them into the group. */
@Composable
private fun InvitePicker(vm: ChatViewModel, ui: ChatUi) {
    // IDs of current members, used below to hide friends already in the group.
    val memberIDs = vm.members.collectAsState().value.map { it.userID }.toSet()
    // The friend list loads once when the picker opens. A failed call shows an empty list.
    val friends = produceState(emptyList<UserInfo>()) { value = runCatching { IM.friendList() }.getOrDefault(emptyList()) }
    // The ticked IDs are remembered only while the picker is open, so each opening starts with
    // none.
    val chosen = remember { mutableStateOf(setOf<String>()) }
    val close = { ui.inviteOpen.value = false }
    Dialog(onDismissRequest = close) {
        Card {
            Column(Modifier.padding(16.dp)) {
                Text(L10n.tr("邀请好友进群", "Invite friends"), style = MaterialTheme.typography.titleMedium)
                LazyColumn(Modifier.height(320.dp)) {
                    // Only friends who are not members are listed.
                    items(friends.value.filter { it.userID !in memberIDs }) { u ->
                        val on = u.userID in chosen.value
                        // Uses on as read in this composition, so each tap flips the state that
                        // was shown.
                        val toggle = { chosen.value = if (on) chosen.value - u.userID else chosen.value + u.userID }
                        Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox's own boolean is ignored, and the shared toggle is
                            // called instead.
                            Checkbox(on, { toggle() })
                            Avatar(u.nickname, u.faceURL, 32.dp)
                            Spacer(Modifier.width(10.dp))
                            // A friend with no nickname is listed by user ID.
                            Text(u.nickname ?: u.userID)
                        }
                    }
                }
                Row {
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = close) { Text(L10n.tr("取消", "Cancel")) }
                    // Enabled only when at least one friend is ticked. The IDs are copied before
                    // close, and vm.groupAction supplies the value passed with them to
                    // IM.inviteToGroup.
                    TextButton(enabled = chosen.value.isNotEmpty(), onClick = {
                        val ids = chosen.value.toList()
                        close()
                        vm.groupAction { IM.inviteToGroup(it, ids) }
                    }) { Text(L10n.tr("邀请", "Invite")) }
                }
            }
        }
    }
}
