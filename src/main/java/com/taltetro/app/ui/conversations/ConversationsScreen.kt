/*
 * Builds the Chats tab by filtering the view model's conversation list in memory on each
 * recomposition, by folder chip, by the archived set and by search text. Two keyed effects add to
 * that list: one asks IM for group info to mark channels, and the other subscribes to one-to-one
 * peers' online status and folds later status events into a set. The Discover and Saved dialogs
 * are shown from two boolean flags. Discover loads the public directory through
 * discoverDialogLoad, and Saved loads the star list through BridgeApi again whenever its reload
 * counter changes. Shared state lives in remembered MutableStates passed down to the row and
 * dialog builders.
 */
package com.taltetro.app.ui.conversations

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.taltetro.app.core.Config
import com.taltetro.app.core.Credentials
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.IM
import com.taltetro.app.ui.theme.EColors
import io.openim.android.sdk.models.ConversationInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Folder chips in order; each key is also the L10n key of its label.
private val Folders = listOf("folderAll", "folderUnread", "folderSingle", "folderGroup", "folderChannel", "folderArchived")

/** Chats tab: folders, search, the conversation list, and the Discover and Saved dialogs. */
@Composable
fun ConversationsScreen(vm: ConversationsViewModel, me: Credentials, onOpen: (ConversationInfo) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bridge = remember { BridgeApi() }
    val list by vm.conversations.collectAsState()
    // Kept as a State object rather than a delegated value, so the list content receives the State
    // itself and reads its value where it is used.
    val loading = vm.loading.collectAsState()
    var folder by remember { mutableStateOf(Folders[0]) }
    var query by remember { mutableStateOf("") }
    var discoverOpen by remember { mutableStateOf(false) }
    var savedOpen by remember { mutableStateOf(false) }
    val channelIDs = remember { mutableStateOf(setOf<String>()) }
    val online = remember { mutableStateOf(setOf<String>()) }
    // Keyed on the user ID, so a different account reloads its own archived set from storage,
    // while recompositions keep the current one.
    val archived = remember(me.userID) { mutableStateOf(loadArchived(context, me)) }

    // Runs on first composition and again whenever the user ID changes.
    LaunchedEffect(me.userID) { vm.refresh() }
    // Channels are groups whose ex carries the channel marker (or the older one).
    val groupIDs = list.filter { it.conversationType != 1 }.map { it.groupID }.toSet()
    // Keyed on the set of group IDs, so a refresh that returns the same groups does not restart
    // it, while a new or removed group does. On an empty set or a failed lookup, channelIDs keeps
    // its previous value.
    LaunchedEffect(groupIDs) {
        if (groupIDs.isEmpty()) return@LaunchedEffect
        runCatching { IM.groupsInfo(groupIDs.toList()) }.onSuccess { groups ->
            channelIDs.value = groups.filter { g ->
                (g.ex ?: "").let { it.contains(Config.CHANNEL_EX) || it.contains(Config.CHANNEL_EX_LEGACY) }
            }.map { it.groupID }.toSet()
        }
    }
    // Online dots for one-to-one peers: the subscription answers the current state, then changes arrive.
    val peerIDs = list.filter { it.conversationType == 1 }.map { it.userID }.toSet()
    // Keyed on the peer set. When peers change, this effect is cancelled, which also ends its
    // collect below, and a new one subscribes to the new set.
    LaunchedEffect(peerIDs) {
        if (peerIDs.isEmpty()) return@LaunchedEffect
        runCatching { IM.onlineSubscribe(peerIDs.toList()) }.onSuccess { s ->
            online.value = s.filter { it.status == 1 }.map { it.userID }.toSet()
        }
        // The collect suspends here for as long as the effect lives. Each event adds its user on
        // status 1 and removes it on any other status, so a failed subscribe still leaves later
        // changes flowing in.
        IM.userStatus.collect { s -> online.value = if (s.status == 1) online.value + s.userID else online.value - s.userID }
    }

    // Archived conversations show only in their own folder.
    val shown = list.filter { c ->
        val isArchived = c.conversationID in archived.value
        // An archived conversation with 3 unread messages passes only under folderArchived.
        // folderAll falls to the else branch, which shows every conversation that is not archived.
        val inFolder = when (folder) {
            "folderArchived" -> isArchived
            "folderUnread" -> !isArchived && c.unreadCount > 0
            "folderSingle" -> !isArchived && c.conversationType == 1
            "folderGroup" -> !isArchived && c.conversationType != 1 && !conversationsScreenIsChannel(channelIDs, c)
            "folderChannel" -> !isArchived && conversationsScreenIsChannel(channelIDs, c)
            else -> !isArchived
        }
        // The blank check uses the raw text, so a query of only spaces shows everything, while
        // matching uses the trimmed text: " ann " matches "Joanna". A null showName never matches
        // a non-blank query.
        inFolder && (query.isBlank() || (c.showName ?: "").contains(query.trim(), ignoreCase = true))
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.tr("聊天", "Chats"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = { discoverOpen = true }, content = DiscoverGroupsIcon)
            IconButton(onClick = { savedOpen = true }, content = SavedMessagesIcon)
        }
        OutlinedTextField(
            query, { query = it },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text(L10n.t("searchConv")) },
            singleLine = true,
        )
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp)) {
            Folders.forEach { key ->
                val selected = folder == key
                Text(
                    L10n.t(key),
                    color = if (selected) Color.White else EColors.InkSoft,
                    modifier = Modifier.padding(horizontal = 4.dp)
                        .background(if (selected) EColors.Brand else EColors.Line, RoundedCornerShape(14.dp))
                        .clickable { folder = key }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The empty message waits for the first load to end; until then the LazyColumn is rendered
        // even when no rows pass the filter.
        if (!loading.value && shown.isEmpty()) {
            Text(L10n.t("emptyConv"), Modifier.fillMaxWidth().padding(32.dp), color = EColors.InkSoft)
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                content = ConversationsListContent(shown, loading, channelIDs, online, archived, onOpen, vm, context, me),
            )
        }
    }

    // onJoined closes the dialog first and then looks up the group's conversation. If the lookup
    // fails or returns null, nothing opens.
    if (discoverOpen) {
        DiscoverDialog(
            me = me,
            // Open the joined group's conversation.
            onJoined = { gid ->
                discoverOpen = false
                scope.launch { runCatching { IM.oneConversation(gid, 3) }.getOrNull()?.let(onOpen) }
            },
            onClose = { discoverOpen = false },
        )
    }
    if (savedOpen) {
        // Remembered inside the if block, so these states are dropped when the dialog closes, and
        // reopening it starts a fresh load.
        val items = remember { mutableStateOf<List<BridgeApi.StarItem>?>(null) }
        val reload = remember { mutableStateOf(0) }
        // Any change to reload.value restarts this effect and fetches the list again.
        LaunchedEffect(reload.value) {
            // Set to null first so the loading state shows before the result. A failed fetch
            // becomes an empty list.
            items.value = null
            items.value = runCatching { bridge.starList(me.imToken, me.userID) }.getOrDefault(emptyList())
        }
        Dialog(onDismissRequest = { savedOpen = false }) {
            // The builder returns a content lambda that is invoked with the Card's ColumnScope
            // receiver.
            Card { SavedDialogColumnContent(items, scope, bridge, me, { savedOpen = false }, reload)(this) }
        }
    }
}

/** Public group directory: search, join, and open the group once joined. */
@Composable
private fun DiscoverDialog(me: Credentials, onJoined: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bridge = remember { BridgeApi() }
    val q = remember { mutableStateOf("") }
    // null while loading.
    val items = remember { mutableStateOf<List<BridgeApi.DirectoryItem>?>(null) }
    val joining = remember { mutableStateOf("") }
    // Remembered once, so the first-composition effect and the Refresh button share the same
    // action instance built over the q and items states.
    val load = remember { DiscoverDialogLoadAction(q, scope, bridge, me, items) }
    // Keyed on Unit, so it loads only when the dialog enters composition; later loads come from
    // Refresh.
    LaunchedEffect(Unit) { load() }
    Dialog(onDismissRequest = onClose) {
        Card {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text(L10n.tr("发现公开群", "Discover public groups"), style = MaterialTheme.typography.titleMedium)
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        q.value, DiscoverDialogQueryChanged(q), Modifier.weight(1f),
                        placeholder = { Text(L10n.tr("搜索群名或群号", "Search name or group ID")) },
                        singleLine = true,
                    )
                    TextButton(onClick = load, content = DiscoverRefreshLabel)
                }
                LazyColumn(Modifier.height(340.dp).padding(top = 8.dp), content = DiscoverDialogItems(items, joining, scope, onJoined, context))
                Row {
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onClose, content = DiscoverCloseLabel)
                }
            }
        }
    }
}

/** Loads the directory for [query] into [itemsState], which is null while loading; a failed load shows as empty. */
internal fun discoverDialogLoad(
    scope: CoroutineScope,
    bridge: BridgeApi,
    me: Credentials?,
    itemsState: androidx.compose.runtime.MutableState<List<BridgeApi.DirectoryItem>?>,
    query: String,
) {
    // Cleared synchronously before the launch, so the loading state shows at once. A null me sends
    // an empty token and ID, and the query is trimmed before sending.
    itemsState.value = null
    // Each call launches its own job without cancelling earlier ones, so when loads overlap, the
    // one that finishes last sets the list.
    scope.launch {
        itemsState.value = runCatching { bridge.directoryList(me?.imToken ?: "", me?.userID ?: "", query.trim()) }
            .getOrDefault(emptyList())
    }
}

/**
 * Shows text as a short-length Toast on the given context.
 */
internal fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
