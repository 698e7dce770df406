/*
 * Lays out up to four stacked bars above the message list, each shown only while its state holds:
 * the search field (searchOpen), the pinned bar (the view model's pinned list is non-empty), the
 * changed-key warning (newKeys) and the selection bar (selMode). State is read from ChatUi and the
 * view model's flows. Button clicks go to small action objects that receive the state they change.
 */
package com.taltetro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.taltetro.app.core.L10n
import com.taltetro.app.im.Protocol
import com.taltetro.app.ui.theme.EColors

import io.openim.android.sdk.models.Message

/** The bars between the top bar and the list: search field, pinned messages, changed key, selection. */
@Composable
internal fun ChatBars(vm: ChatViewModel, ui: ChatUi, messages: State<List<Message>>, isAdmin: Boolean) {
    // The field is bound to ui.searchQuery, and each keystroke goes through SearchQueryChange.
    if (ui.searchOpen.value) {
        OutlinedTextField(ui.searchQuery.value, SearchQueryChange(ui.searchQuery), Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            placeholder = { Text(L10n.tr("搜索聊天记录", "Search this chat")) }, singleLine = true)
    }
    // PinnedBar draws nothing when the group has no pinned messages.
    PinnedBar(vm, ui, isAdmin)
    // The warning stays until newKeys turns false. Safety code writes into ui.safetyCodeText, and
    // Accept goes through AcceptNewKeysAction.
    if (vm.newKeys.collectAsState().value) {
        Row(Modifier.fillMaxWidth().background(EColors.brandLight).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.tr("⚠ 对方的密钥已变更", "⚠ Their key changed"), Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
            // The coroutine scope is remembered only while the warning row is shown.
            TextButton(onClick = SafetyCodeAction(rememberCoroutineScope(), vm, ui.safetyCodeText)) { Text(L10n.tr("安全码", "Safety code")) }
            TextButton(onClick = AcceptNewKeysAction(vm)) { Text(L10n.tr("接受", "Accept")) }
        }
    }
    if (ui.selMode.value) {
        // The selected IDs are matched against the loaded messages, so an ID not in messages.value
        // is not counted or forwarded.
        val chosen = messages.value.filter { it.clientMsgID in ui.selected.value }
        Row(Modifier.fillMaxWidth().background(EColors.brandLight).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.tr("已选 ${chosen.size} 条", "${chosen.size} selected"), Modifier.weight(1f))
            // The action is told whether any chosen message is a secret envelope, along with the
            // context and the multi-forward dialog state.
            TextButton(onClick = ForwardOrToastAction(chosen.any { Protocol.typeOf(it) == "secret" }, LocalContext.current, ui.multiForwardOpen)) {
                Text(L10n.tr("转发", "Forward"))
            }
            // Delete receives the message list, the selection and selMode.
            TextButton(onClick = DeleteSelectedAction(vm, messages, ui.selected, ui.selMode)) { Text(L10n.tr("删除", "Delete"), color = EColors.danger) }
            // Exit receives both selMode and the selected set.
            IconButton(onClick = ExitSelectionAction(ui.selMode, ui.selected)) { Icon(Icons.Filled.Close, L10n.tr("退出多选", "Exit selection")) }
        }
    }
}

/** The group's pinned messages: the latest one, or all of them expanded, each with unpin for admins. */
@Composable
private fun PinnedBar(vm: ChatViewModel, ui: ChatUi, isAdmin: Boolean) {
    // Lists the group's pinned entries in the order the view model holds them.
    val pinned = vm.pinned.collectAsState().value
    // Nothing is drawn when there is no pinned entry.
    if (pinned.isEmpty()) return
    Column(Modifier.fillMaxWidth().background(EColors.brandLight).padding(horizontal = 12.dp, vertical = 6.dp)) {
        // Shows the last entry as the latest, because pinning re-appends an entry at the end. A
        // count is added only for more than one, so three pins show "(3)". Tapping toggles
        // pinnedExpanded.
        Text("📌 " + pinned.last().summary + if (pinned.size > 1) "  (${pinned.size})" else "",
            Modifier.fillMaxWidth().clickable(onClick = PinnedExpandedToggle(ui.pinnedExpanded)), maxLines = 1,
            style = MaterialTheme.typography.labelMedium, color = EColors.brandDark)
        // The expanded list repeats every entry, the latest included.
        if (ui.pinnedExpanded.value) pinned.forEach { p ->
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(p.summary, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, maxLines = 2)
                // The unpin link is shown only when isAdmin is true.
                if (isAdmin) Text(L10n.tr("取消置顶", "Unpin"), Modifier.clickable(onClick = UnpinGroupMessageAction(vm, p)).padding(4.dp),
                    style = MaterialTheme.typography.labelMedium, color = EColors.danger)
            }
        }
    }
}
