/*
 * Draws a three-tab contacts screen for friends, pending friend applications and user search, fed
 * by state flows collected from ContactsViewModel. Actions that change data go back to the view
 * model: search, friend requests, accepting or refusing, and clearing toasts. Navigation and group
 * creation leave through the caller's callbacks. The screen keeps only UI state of its own: the
 * selected tab, the search keyword and whether the create-group dialog is open. That dialog
 * receives the current friend list and passes its result straight on to onCreateGroup.
 */
package com.taltetro.app.ui.contacts

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.taltetro.app.core.Config
import com.taltetro.app.core.L10n
import com.taltetro.app.data.ChatApi
import com.taltetro.app.ui.common.Avatar
import com.taltetro.app.ui.theme.EColors
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.UserInfo

@Composable
fun ContactsScreen(
    vm: ContactsViewModel,
    onChat: (UserInfo) -> Unit,
    onOpenUser: (String) -> Unit,
    onCreateGroup: (String, List<String>) -> Unit,
) {
    val ctx = LocalContext.current
    // Tab index 0 is friends, 1 is applications and 2 is search. Because it is held with remember
    // and not rememberSaveable, it survives recomposition but resets to friends after a
    // configuration change.
    var tab by remember { mutableIntStateOf(0) }
    val friends by vm.friends.collectAsState()
    val applications by vm.applications.collectAsState()
    val searchResults by vm.searchResults.collectAsState()
    val toast by vm.toast.collectAsState()
    // The keyword only changes local state as the user types. A search is sent only when the
    // button is pressed, not on each keystroke.
    var keyword by remember { mutableStateOf("") }
    var createGroupOpen by remember { mutableStateOf(false) }

    // The effect reruns each time the toast value changes. A null value shows nothing, and any
    // other value is shown briefly and then handed to vm.clearToast.
    LaunchedEffect(toast) {
        toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); vm.clearToast() }
    }

    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            // Labels embed live counts, so three friends give "Friends 3" and two pending requests
            // give "Applications 2".
            Tab(tab == 0, { tab = 0 }, text = { Text(L10n.tr("好友 ${friends.size}", "Friends ${friends.size}")) })
            Tab(tab == 1, { tab = 1 }, text = { Text(L10n.tr("新朋友 ${applications.size}", "Applications ${applications.size}")) })
            Tab(tab == 2, { tab = 2 }, text = { Text(L10n.tr("搜索", "Search")) })
        }

        when (tab) {
            0 -> LazyColumn(Modifier.fillMaxSize()) {
                // Everything in this single item scrolls as one block above the friend rows: the
                // group button, the section label and every bot row.
                item {
                    Button(
                        onClick = { createGroupOpen = true },
                        modifier = Modifier.padding(16.dp).fillMaxWidth(),
                    ) { Text(L10n.tr("创建群聊", "Create group")) }
                    SectionLabel(L10n.tr("官方账号", "Official accounts"))
                    // Each bot gets an empty face string. Only the bot whose id equals
                    // Config.MGR_BOT_ID gets the greeting description; every other bot gets the
                    // generic one.
                    ChatApi.bots.forEach { bot ->
                        OfficialBotRow(
                            bot.id,
                            "",
                            bot.name,
                            if (bot.id == Config.MGR_BOT_ID) L10n.tr("首次开聊自动打招呼", "Greets you on first chat") else L10n.tr("向官方账号提问", "Ask the official account"),
                            onOpenUser,
                        )
                    }
                }
                // Rows are keyed by userID so they keep their identity as the list changes.
                // LazyColumn rejects duplicate keys, so each friend userID must appear only once.
                items(friends, key = { it.userID }) { u ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onChat(u) }.padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(u.nickname, u.faceURL, 42.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(u.nickname, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        Text(L10n.tr("会话", "Chat"), color = EColors.Brand, style = MaterialTheme.typography.labelMedium)
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = EColors.Line)
                }
            }
            1 -> LazyColumn(Modifier.fillMaxSize()) {
                // Keying by fromUserID means the list may hold only one application per sender at
                // a time.
                items(applications, key = { it.fromUserID }) { a: FriendApplicationInfo ->
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${a.fromNickname} · ${a.reqMsg}", Modifier.weight(1f))
                        TextButton({ vm.agreeFriendApplication(a) }) { Text(L10n.tr("同意", "Agree")) }
                        TextButton({ vm.refuseFriendApplication(a) }) { Text(L10n.tr("拒绝", "Decline")) }
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = EColors.Line)
                }
            }
            2 -> Column(Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        keyword,
                        { keyword = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text(L10n.tr("搜索用户", "Search users")) },
                        singleLine = true,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The keyword is passed exactly as typed, with no trimming or empty check
                    // here.
                    Button({ vm.search(keyword) }) { Text(L10n.tr("搜索", "Search")) }
                }
                LazyColumn {
                    // Friendship is checked by scanning the friend list by userID for each result
                    // row, so the add button disappears once that user shows up in friends.
                    items(searchResults, key = { it.userID }) { r: ChatApi.FoundUser ->
                        // Users who are already friends get no add button
                        val isFriend = friends.any { it.userID == r.userID }
                        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(r.nickname, Modifier.weight(1f))
                            if (!isFriend) {
                                TextButton({ vm.applyFriend(r.userID) }) { Text(L10n.tr("加好友", "Add friend")) }
                            }
                        }
                        HorizontalDivider(thickness = 0.5.dp, color = EColors.Line)
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the tab Column, so it overlays whichever tab is open. Here
    // onClose only resets the flag, and onCreateGroup is passed through unchanged.
    if (createGroupOpen) {
        CreateGroupDialog(friends, onCreateGroup, onClose = { createGroupOpen = false })
    }
}

/**
 * Draws a small muted heading, padded more on top than below so it separates from the rows above
 * it.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp),
        color = EColors.InkSoft,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Draws one tappable row for an official account, with its avatar, its name above a muted
 * description, and a "Message" hint. A tap reports the userID to onClick, and a thin divider
 * follows the row.
 */
@Composable
private fun OfficialBotRow(userID: String, face: String, name: String, desc: String, onClick: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick(userID) }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(name, face, 42.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleMedium)
            Text(
                desc,
                color = EColors.InkSoft,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(L10n.tr("发消息", "Message"), color = EColors.Brand, style = MaterialTheme.typography.labelMedium)
    }
    HorizontalDivider(thickness = 0.5.dp, color = EColors.Line)
}

@Composable
private fun CreateGroupDialog(friends: List<UserInfo>, onCreate: (String, List<String>) -> Unit, onClose: () -> Unit) {
    // Both states live only while the dialog is in composition, so each opening starts with an
    // empty name and no selected members.
    val name = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf(setOf<String>()) }
    Dialog(onDismissRequest = onClose) {
        Card {
            // Content is called with a fresh CreateGroupDialogContent as receiver on every
            // recomposition. The typed name and the selection persist because they sit in the
            // remembered states above, not in that object.
            with(CreateGroupDialogContent(name, friends, selected, onClose, onCreate)) { Content() }
        }
    }
}
