/*
 * Holds the chat's picker and sheet dialogs: forward target, contact card, report, and
 * group-message comments. `ForwardPickers` and `ContactPicker` return early unless their `ChatUi`
 * flag or target is set. The other two are composed only when the caller chooses. Each dialog
 * closes by clearing its own `ChatUi` state. Network work is launched in the given scope or an
 * effect and wrapped in `runCatching`, so failures end in a toast, a default value or an unchanged
 * state rather than an exception.
 */
package com.taltetro.app.ui.chat

import android.widget.Toast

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.IM
import com.taltetro.app.ui.common.Avatar
import com.taltetro.app.ui.theme.EColors

import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.UserInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The conversation picker for forwarding one message ([ChatUi.forwardMsg]) or the selected ones. */
@Composable
internal fun ForwardPickers(vm: ChatViewModel, ui: ChatUi, messages: State<List<Message>>, scope: CoroutineScope) {
    // `one` is captured at composition, so `onPick` below forwards the message that was set when
    // this composition ran.
    val one = ui.forwardMsg.value
    if (one == null && !ui.multiForwardOpen.value) return
    val context = LocalContext.current
    // Keyed on `Unit`, so the list loads once each time the picker enters composition. On failure
    // the previous `ui.conversations` value stays.
    LaunchedEffect(Unit) { runCatching { IM.conversations() }.onSuccess { ui.conversations.value = it } }
    // Conversation type 1 is treated as one-to-one, and any other type as a group. For type 1,
    // `forwardMany` gets the `userID` and a null group ID; otherwise it gets the reverse.
    val onPick: (ConversationInfo) -> Unit = { conv ->
        val single = conv.conversationType == 1
        if (one != null) {
            // Clearing the target before launching closes the dialog at once. The forward then
            // runs in the background.
            ui.forwardMsg.value = null
            scope.launch(block = ForwardMessageAction(IM.createForward(one), conv, single, context))
        } else {
            // The selected messages are gathered before the selection is cleared two lines down.
            // Swapping that order would forward nothing. They keep the order of the loaded list,
            // and selected IDs not present in `messages` are skipped.
            val msgs = messages.value.filter { it.clientMsgID in ui.selected.value }
            ui.multiForwardOpen.value = false
            ExitSelectionAction(ui.selMode, ui.selected)()
            scope.launch { vm.forwardMany(msgs, conv.userID.takeIf { single }, conv.groupID.takeIf { !single }, ForwardProgressCallback(context, msgs)) }
        }
    }
    // Dismissing clears both modes, because either may be the one that opened the dialog.
    Dialog(onDismissRequest = { ui.forwardMsg.value = null; ui.multiForwardOpen.value = false }) {
        Card { ForwardDialogContent(onPick, ui.conversations) }
    }
}

/** Picks a friend, filtered by the query, and sends their contact card. */
@Composable
internal fun ContactPicker(vm: ChatViewModel, ui: ChatUi) {
    if (!ui.contactPickOpen.value) return
    // Loads once while the dialog is composed. A failure yields an empty list instead of an error.
    val friends = produceState(emptyList<UserInfo>()) { value = runCatching { IM.friendList() }.getOrDefault(emptyList()) }
    Dialog(onDismissRequest = { ui.contactPickOpen.value = false }) {
        Card {
            Column(Modifier.padding(16.dp)) {
                Text(L10n.tr("发送名片", "Send a contact card"), style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(ui.contactQuery.value, ContactPickerQueryChange(ui.contactQuery), Modifier.fillMaxWidth(),
                    placeholder = { Text(L10n.tr("搜索好友", "Search friends")) }, singleLine = true)
                val q = ui.contactQuery.value
                LazyColumn(Modifier.height(320.dp)) {
                    // The filter reruns on each recomposition. A blank query lists everyone.
                    // Otherwise the match is case-insensitive on nickname or `userID`, so "an"
                    // matches nickname "Anna" or ID "ian01".
                    items(friends.value.filter { q.isBlank() || (it.nickname ?: "").contains(q, true) || it.userID.contains(q, true) }) { u ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // The dialog closes first, then the card is sent, with the
                                // `userID` standing in for a missing nickname.
                                ui.contactPickOpen.value = false
                                vm.sendContactCard(u.userID, u.nickname ?: u.userID, u.faceURL)
                            }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(u.nickname, u.faceURL, 32.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(u.nickname ?: u.userID, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            }
        }
    }
}

/** Reports the chosen message ([ChatUi.reportTarget]) or, without one, this chat, with a reason. */
@Composable
internal fun ReportDialog(vm: ChatViewModel, ui: ChatUi, me: String, token: String, friendId: String?, scope: CoroutineScope) {
    val context = LocalContext.current
    // The reason resets to "spam" whenever the dialog re-enters composition, which `ChatDialogs`
    // causes on every reopen.
    val reason = remember { mutableStateOf("spam") }
    val target = ui.reportTarget.value
    // Clears both the open flag and the target, so a later report of the chat does not carry an
    // old message.
    val close = { ui.reportOpen.value = false; ui.reportTarget.value = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (target != null) L10n.tr("举报消息", "Report message") else L10n.tr("举报此聊天", "Report this chat")) },
        text = {
            Column {
                target?.let { Text(briefOf(it), maxLines = 2, style = MaterialTheme.typography.bodyMedium, color = EColors.inkSoft) }
                listOf("spam" to L10n.tr("垃圾广告", "Spam"), "abuse" to L10n.tr("骚扰辱骂", "Harassment"),
                    "fraud" to L10n.tr("诈骗", "Fraud"), "other" to L10n.tr("其他", "Other")).forEach { (key, label) ->
                    Row(Modifier.fillMaxWidth().clickable { reason.value = key }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(reason.value == key, { reason.value = key })
                        Text(label)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                close()
                scope.launch {
                    // The dialog is already closed here, and the result is reported by toast. The
                    // reported party is `friendId`, falling back to `vm.groupID`, then to an empty
                    // string. Without a target, the message ID is empty.
                    runCatching { vm.bridge.report(token, me, friendId ?: vm.groupID ?: "", target?.clientMsgID ?: "", reason.value) }
                        .onSuccess { Toast.makeText(context, L10n.tr("已举报，我们会尽快处理", "Reported, thank you"), Toast.LENGTH_SHORT).show() }
                        .onFailure { Toast.makeText(context, L10n.tr("举报失败: ", "Report failed: ") + it.message, Toast.LENGTH_SHORT).show() }
                }
            }) { Text(L10n.tr("举报", "Report")) }
        },
        dismissButton = { TextButton(onClick = close) { Text(L10n.tr("取消", "Cancel")) } },
    )
}

/** The comments of one group message: the list, and a field to add one; keeps its count in [ChatViewModel.cmtCounts]. */
@Composable
internal fun CommentsSheet(vm: ChatViewModel, ui: ChatUi, clientMsgID: String, me: String, token: String, scope: CoroutineScope) {
    val context = LocalContext.current
    // Keyed on `clientMsgID`, so opening a different message starts with an empty list and an
    // empty draft.
    val comments = remember(clientMsgID) { mutableStateOf(listOf<BridgeApi.MomentComment>()) }
    val text = remember(clientMsgID) { mutableStateOf("") }
    val gid = vm.groupID ?: ""
    // Every load or add replaces the list and writes its size into `cmtCounts` under this
    // message's ID. A later result for the same ID overwrites the earlier count, for example 3
    // becomes 4 after an add.
    val show = { l: List<BridgeApi.MomentComment> -> comments.value = l; vm.cmtCounts.update { it + (clientMsgID to l.size) } }
    // If loading fails, the list stays empty and `cmtCounts` is not touched.
    LaunchedEffect(clientMsgID) { runCatching { vm.bridge.commentsList(token, me, gid, clientMsgID) }.onSuccess(show) }
    Dialog(onDismissRequest = { ui.commentsFor.value = null }) {
        Card {
            Column(Modifier.padding(16.dp)) {
                CommentCountLabel(comments.value.size)()
                LazyColumn(Modifier.height(280.dp).fillMaxWidth()) {
                    items(comments.value) { c ->
                        Column(Modifier.padding(vertical = 6.dp)) {
                            // Falls back to the `userID` when the nickname is empty.
                            Text(c.nickname.ifEmpty { c.userID }, style = MaterialTheme.typography.labelMedium, color = EColors.brand)
                            Text(c.text, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f), placeholder = { Text(L10n.tr("写评论…", "Add a comment…")) })
                    // Input is trimmed, and whitespace-only input sends nothing.
                    TextButton(onClick = {
                        val t = text.value.trim()
                        if (t.isNotEmpty()) scope.launch {
                            // The add call returns the updated list, which is shown directly. The
                            // draft is cleared only on success, so a failed comment keeps its
                            // text.
                            runCatching { vm.bridge.commentsAdd(token, me, gid, clientMsgID, t) }
                                .onSuccess { show(it); text.value = "" }
                                .onFailure { Toast.makeText(context, L10n.tr("评论失败: ", "Comment failed: ") + it.message, Toast.LENGTH_SHORT).show() }
                        }
                    }) { Text(L10n.tr("发送", "Send")) }
                }
            }
        }
    }
}
