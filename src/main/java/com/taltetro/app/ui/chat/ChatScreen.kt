/*
 * Builds one conversation screen from a ChatViewModel and a ChatUi state holder. ChatScreen
 * collects the view model's flows, builds the top bar, the bars, the message list and the input
 * bar, and lays the effect overlay and the dialogs over them. ChatMessageList chooses between the
 * live messages and search results, and drives scrolling and paging. ChatLoaders runs side effects
 * keyed to the conversation, the peer, the input and the latest message, and writes their results
 * back into ChatUi or the view model. loadSecretViewOnceBitmap turns a decrypted view-once image
 * into state for its card.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext

import com.taltetro.app.core.L10n
import com.taltetro.app.core.Media
import com.taltetro.app.im.IM
import com.taltetro.app.ui.theme.EColors

import io.openim.android.sdk.models.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import org.json.JSONObject

/**
 * One conversation: the top bar (header and actions), the bars above the list (search, pinned, key change,
 * selection), the message list, the input bar, and every dialog the screen opens. Back keeps the input as the
 * conversation's draft.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    vm: ChatViewModel, title: String, me: String, token: String, friendId: String?, isSingle: Boolean,
    called: (video: Boolean) -> Unit, isGroup: Boolean, onGroupCall: (video: Boolean) -> Unit,
    initialDraftText: String, onBack: () -> Unit,
) {
    // ChatUi is remembered per view model, so a different vm starts fresh screen state.
    // initialDraftText is read only when it is created, and later values of the parameter are
    // ignored.
    val ui = remember(vm) { ChatUi(initialDraftText) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = vm.messages.collectAsState()
    val members = vm.members.collectAsState()
    val secretMode = vm.secretMode.collectAsState()
    val myRole = members.value.firstOrNull { it.userID == me }?.roleLevel ?: 0
    // Both the system back and the navigation icon go through leave, so the input is saved as the
    // draft before onBack on either path.
    val leave = { vm.saveDraft(ui.input.value); onBack() }
    BackHandler(onBack = leave)
    // The view model is kept per conversation, so its own mark-read ran only at the first opening.
    LaunchedEffect(vm) { vm.markRead() }
    ChatLoaders(vm, ui, me, token, friendId, isGroup, messages.value)
    val topBar = ChatTopBarActions(
        isSingle, isGroup, onGroupCall, ui.searchOpen, ui.searchQuery, scope, ui.summaryLoading, vm.bridge, token, me,
        messages, ui.summaryResult, context, ui.scheduleOpen, members, ui.groupPanelOpen, ui.peerBlocked, friendId,
        ui.blockConfirm, vm, secretMode, called, ui.peerAllowCalls, ui.reportTarget, ui.reportOpen,
    )
    // A Box, so the effect overlay lies over the whole screen.
    Box(Modifier.fillMaxSize()) {
        Scaffold(topBar = {
            Column {
                TopAppBar(
                    navigationIcon = { ChatScreenBackButton(leave)() },
                    title = {
                        ChatTitleContent(isGroup, title, vm, vm.peerTyping.collectAsState(), members,
                            vm.groupOnline.collectAsState(), vm.peerOnline.collectAsState(), vm.peerLastSeen.collectAsState())()
                    },
                    actions = {
                        if (secretMode.value) IconButton(onClick = ChatScreenSafetyCodeAction(scope, vm, context, ui.safetyCodeText)) {
                            Icon(Icons.Filled.VerifiedUser, L10n.tr("安全码", "Safety code"), tint = EColors.brand)
                        }
                    },
                )
                // More actions than the title bar holds: they get their own scrollable row under it.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.End) {
                    // Actions is called with topBar as its receiver.
                    with(topBar) { Actions() }
                }
            }
        }) { pad ->
            Column(Modifier.padding(pad).fillMaxSize()) {
                ChatBars(vm, ui, messages, myRole >= 60)
                ChatMessageList(vm, ui, messages.value, me, token, isSingle, isGroup, myRole >= 60, scope)
                ChatInputBar(vm, ui, scope, secretMode)
            }
        }
        // It is drawn after the Scaffold inside the Box, so it sits above the bars, the list and
        // the input.
        EffectOverlay(ui.fxEffect)
    }
    // GroupDialogs receives onBack itself rather than leave, so leaving from there skips saving
    // the draft.
    ChatDialogs(vm, ui, me, token, friendId, scope, messages)
    GroupDialogs(vm, ui, me, token, myRole, scope, onBack)
}

/** The messages, oldest first (search results while searching); scrolls to the newest, loads older at the top. */
@Composable
private fun ColumnScope.ChatMessageList(
    vm: ChatViewModel, ui: ChatUi, messages: List<Message>, me: String, token: String, isSingle: Boolean,
    isGroup: Boolean, isAdmin: Boolean, scope: CoroutineScope,
) {
    val query = ui.searchQuery.value
    // Restarts whenever the query or the message list changes. While the query is blank it keeps
    // its old value, but shown ignores it then. It starts as an empty list until the first search
    // returns.
    val found = produceState(emptyList<Message>(), query, messages) { if (query.isNotBlank()) value = vm.searchMessages(query) }
    val shown = if (query.isBlank()) messages else found.value
    val listState = rememberLazyListState()
    // Keyed on the last message's ID, so it jumps to the bottom when a newer message or a new
    // result set ends the list. Older pages added at the top leave that ID unchanged, so the
    // position is kept.
    LaunchedEffect(shown.lastOrNull()?.clientMsgID) { if (shown.isNotEmpty()) listState.scrollToItem(shown.size - 1) }
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the index changes, so sitting at the top asks for one page.
        // When the whole list fits on screen, canScrollForward is false and no older page is
        // requested.
        snapshotFlow { listState.firstVisibleItemIndex }.collect { if (it == 0 && listState.canScrollForward) vm.loadMore() }
    }
    LazyColumn(
        Modifier.weight(1f).fillMaxWidth(), state = listState,
        content = ChatMessageListBuilder(
            shown, vm.revokedIDs.collectAsState(), vm.deletedIDs.collectAsState(), ui.selMode, ui.selected, me, token, vm,
            isSingle, isGroup, isAdmin, vm.edits.collectAsState(), vm.secretTexts.collectAsState(), vm.readIDs.collectAsState(),
            vm.failedIDs.collectAsState(), vm.reactions.collectAsState(), vm.cmtCounts.collectAsState(), ui.commentsFor, scope,
            vm.bridge, LocalContext.current, ui.input, ui.forwardMsg, ui.previewImage, ui.previewVideo, ui.reportTarget, ui.reportOpen,
        ),
    )
}

/**
 * What the screen keeps in step with the conversation: failures as toasts, incoming effects, the peer's block and
 * call settings, my typing state, the slow-mode countdown, AI reply chips and group comment counts.
 */
@Composable
private fun ChatLoaders(vm: ChatViewModel, ui: ChatUi, me: String, token: String, friendId: String?, isGroup: Boolean, messages: List<Message>) {
    val context = LocalContext.current
    // Each non-null error is toasted once and then cleared, so it does not show again.
    LaunchedEffect(vm) { vm.error.collect { e -> if (e != null) { Toast.makeText(context, e, Toast.LENGTH_SHORT).show(); vm.clearError() } } }
    LaunchedEffect(vm) { vm.effects.collect { ui.fxEffect.value = it } }
    LaunchedEffect(friendId) {
        // A null friendId (no single peer) skips both lookups.
        val peer = friendId ?: return@LaunchedEffect
        // If the lookup fails, peerBlocked keeps its previous value.
        runCatching { IM.blackList() }.onSuccess { l -> ui.peerBlocked.value = l.any { it.userID == peer } }
        runCatching { vm.bridge.privacyGet(token, me, listOf(peer)) }
            .onSuccess { ui.peerAllowCalls.value = it[peer]?.levelOf("allowCalls") != "nobody" }
    }
    val typing = ui.input.value.isNotEmpty()
    // Keyed on the Boolean, so vm.typing runs only when the input goes from empty to non-empty or
    // back, not on every keystroke.
    LaunchedEffect(typing) { vm.typing(typing) }
    val slowSec = vm.slowSec.collectAsState().value
    LaunchedEffect(ui.lastSentAt.value, slowSec) {
        while (true) {
            // Rounds the remaining time up to whole seconds. With lastSentAt 10000, slowSec 30 and
            // now 25500: (10000 + 30000 - 25500 + 999) / 1000 = 15, so 14.5 s left shows as 15.
            // With slowSec 0 the result is at most 0 and the loop stops at once.
            val left = ((ui.lastSentAt.value + slowSec * 1000L - System.currentTimeMillis() + 999) / 1000).toInt()
            ui.slowLeft.value = left.coerceAtLeast(0)
            if (left <= 0) break
            // Each pass recomputes from the clock, so timing drift does not build up. A new send
            // or a new slowSec restarts the loop.
            delay(1000)
        }
    }
    // Reply suggestions for the latest text from someone else.
    val last = messages.lastOrNull()
    LaunchedEffect(last?.clientMsgID) {
        // Runs only for messages from someone else with content type 101. A missing textElem sends
        // an empty string.
        if (last == null || last.sendID == me || last.contentType != 101) return@LaunchedEffect
        runCatching { vm.bridge.aiReplies(token, me, last.textElem?.content ?: "") }.onSuccess { ui.aiChips.value = it }
    }
    // Recounts whenever the number of messages changes, including when older pages load. A null
    // groupID is sent as an empty string.
    if (isGroup) LaunchedEffect(messages.size) {
        runCatching { vm.bridge.commentsCount(token, me, vm.groupID ?: "", messages.mapNotNull { it.clientMsgID }) }
            .onSuccess { vm.cmtCounts.value = it }
    }
}

// Decrypts the view-once image; shows it on success, otherwise marks the card as failed.
internal suspend fun loadSecretViewOnceBitmap(
    context: Context,
    env: JSONObject,
    bmp: MutableState<ImageBitmap?>,
    failed: MutableState<Boolean>,
) {
    // A decryption failure only sets failed and leaves bmp unchanged.
    runCatching { Media.decryptSecretImageBitmap(context, env) }
        .onSuccess { bmp.value = it.asImageBitmap() }
        .onFailure { failed.value = true }
}
