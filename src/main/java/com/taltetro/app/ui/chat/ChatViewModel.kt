package com.taltetro.app.ui.chat

/*
 * ChatViewModel surface (for ChatScreen; every StateFlow is meant for collectAsState()):
 *  ctor     ChatViewModel(app, conversationID, recvID: String?, groupID: String?, selfUserID, myToken)
 *  ids      convID, peerUserID (recvID), groupID, myUserID, imToken, ctx, bridge
 *  list     messages (oldest first; edit/reaction messages never appear in it), loading, loadMore(),
 *           markRead() (call on every opening: the view model is kept per conversation and reads only while open),
 *           searchMessages(query): List<Message> (suspend)
 *  maps by clientMsgID
 *           edits (text), secretTexts (decrypted inner JSON: secretPlainOf(it) gives the text; kind "viewonce" holds
 *           the view-once env url/key/iv/mime/fileName/mediaKind/ttl, also for plain view-once messages),
 *           reactions (emoji → userIDs), revokedIDs (→ true when I revoked it), deletedIDs, readIDs, failedIDs,
 *           cmtCounts (MutableStateFlow, filled by the screen from the bridge), polls (pollID → Poll)
 *  header   peerTyping, peerOnline (null = unknown), peerLastSeen (ms), groupOnline, groupInfo, members,
 *           isChannel (property)
 *  input    editTarget / editing (State), replyTarget / replying (State), startEdit, cancelEdit, quote,
 *           typing(active), saveDraft(text)
 *  send     sendText, sendTextSilent, sendEffectMessage(text, effect), sendSound(path, secs), sendImage(uri),
 *           sendVideo(uri), sendFile(uri), sendRoundVideo(file), sendContactCard(userID, nickname, faceURL),
 *           sendViewOnce(...) (suspend, throws), sendBuilt(msg) (suspend, throws), retry(msg),
 *           forwardMany(msgs, recvID, gid, onDone) (suspend, ChatViewModelForwardMany.kt)
 *  message  revoke, delete, deleteMany, reactToMessage(msg, emoji), togglePin, viewedOnce(msg)
 *  group    pinned, slowSec, groupAction { gid -> } (member actions run through it), setAnnouncement,
 *           setGroupSlowMode, leaveGroup(isOwner) {} (owner dismisses, others quit)
 *  secret   secretMode, newKeys, toggleSecretMode(), acceptNewKeys(), safetyCode() (suspend; null = no peer key)
 *  other    error (text for a toast) + clearError(), effects (effect names of incoming live messages)
 *  Custom message formats: im/Protocol.kt.
 */

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.taltetro.app.core.AppState
import com.taltetro.app.core.L10n
import com.taltetro.app.core.Media
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.E2E
import com.taltetro.app.im.IM
import com.taltetro.app.im.Protocol

import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.UsersOnlineStatus

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** One open conversation: its messages and side state, the live IM events for it, and every chat action. */
class ChatViewModel(
    app: Application,
    conversationID: String,
    recvID: String?,
    /** The group's ID in a group chat, else null. */
    val groupID: String?,
    selfUserID: String,
    myToken: String,
) : AndroidViewModel(app) {
    /** This conversation's ID (draft, mark-read, revoke, delete). */
    val convID = conversationID
    /** The peer's userID in a one-to-one chat, else null. */
    val peerUserID = recvID
    /** The signed-in user. */
    val myUserID = selfUserID
    /** The signed-in user's IM token, also used for bridge calls. */
    val imToken = myToken
    /** The application context (prefs, clipboard, cache files). */
    val ctx: Context get() = getApplication<Application>()
    /** The bridge client of this chat. */
    val bridge = BridgeApi()
    private val prefs: SharedPreferences get() = ctx.getSharedPreferences("chat", Context.MODE_PRIVATE)

    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    /** Shown messages, oldest first; edit and reaction messages only feed [edits] and [reactions]. */
    val messages: StateFlow<List<Message>> = _messages
    private val _loading = MutableStateFlow(false)
    /** True while a history page loads. */
    val loading: StateFlow<Boolean> = _loading
    /** clientMsgID → latest edited text (written by sendTextEdit too). */
    internal val _edits = MutableStateFlow<Map<String, String>>(emptyMap())
    /** clientMsgID → latest edited text. */
    val edits: StateFlow<Map<String, String>> = _edits
    private val _secretTexts = MutableStateFlow<Map<String, String>>(emptyMap())
    /** clientMsgID → decrypted inner JSON of a secret message, or the env of a view-once message. */
    val secretTexts: StateFlow<Map<String, String>> = _secretTexts
    private val _reactions = MutableStateFlow<Map<String, Map<String, Set<String>>>>(emptyMap())
    /** clientMsgID → emoji → userIDs who reacted with it. */
    val reactions: StateFlow<Map<String, Map<String, Set<String>>>> = _reactions
    private val _revokedIDs = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    /** clientMsgID → true when I revoked it, false when someone else did. */
    val revokedIDs: StateFlow<Map<String, Boolean>> = _revokedIDs
    private val _deletedIDs = MutableStateFlow<Set<String>>(emptySet())
    /** Messages deleted here, and view-once messages past their lifetime. */
    val deletedIDs: StateFlow<Set<String>> = _deletedIDs
    private val _readIDs = MutableStateFlow<Set<String>>(emptySet())
    /** My messages the peer has read (one-to-one read receipts). */
    val readIDs: StateFlow<Set<String>> = _readIDs
    private val _failedIDs = MutableStateFlow<Set<String>>(emptySet())
    /** Messages whose send failed; [retry] sends them again. */
    val failedIDs: StateFlow<Set<String>> = _failedIDs
    /** clientMsgID → comment count; the screen and the comments sheet fill it from the bridge. */
    val cmtCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    private val _polls = MutableStateFlow<Map<String, BridgeApi.Poll>>(emptyMap())
    /** pollID → latest poll state, fetched for every poll message seen. */
    val polls: StateFlow<Map<String, BridgeApi.Poll>> = _polls
    private val _peerTyping = MutableStateFlow(false)
    /** True while the peer is typing in this conversation. */
    val peerTyping: StateFlow<Boolean> = _peerTyping
    private val _peerOnline = MutableStateFlow<Boolean?>(null)
    /** The peer's online status; null until known. */
    val peerOnline: StateFlow<Boolean?> = _peerOnline
    private val _peerLastSeen = MutableStateFlow<Long?>(null)
    /** When the peer was last seen (ms), if their privacy lets me see it. */
    val peerLastSeen: StateFlow<Long?> = _peerLastSeen
    private val _groupOnline = MutableStateFlow(0)
    /** How many group members are online. */
    val groupOnline: StateFlow<Int> = _groupOnline
    private val _groupInfo = MutableStateFlow<GroupInfo?>(null)
    /** The group (name, notification, ex config); null in a one-to-one chat. */
    val groupInfo: StateFlow<GroupInfo?> = _groupInfo
    private val _members = MutableStateFlow<List<GroupMembersInfo>>(emptyList())
    /** The group's members (roleLevel 100 owner, 60 admin, 20 member). */
    val members: StateFlow<List<GroupMembersInfo>> = _members
    private val _pinned = MutableStateFlow<List<Protocol.PinnedEntry>>(emptyList())
    /** The group's pinned messages, from its ex config. */
    val pinned: StateFlow<List<Protocol.PinnedEntry>> = _pinned
    private val _slowSec = MutableStateFlow(0)
    /** The group's slow-mode interval in seconds; 0 = off. */
    val slowSec: StateFlow<Int> = _slowSec
    private val _secretMode = MutableStateFlow(recvID != null && prefs.getBoolean("secret_$conversationID", false))
    /** True when text goes end-to-end encrypted (one-to-one only; kept per conversation). */
    val secretMode: StateFlow<Boolean> = _secretMode
    private val _newKeys = MutableStateFlow(false)
    /** True when the peer's key changed since it was trusted; [acceptNewKeys] trusts the new one. */
    val newKeys: StateFlow<Boolean> = _newKeys
    /** The last failure as text (written by the extension files too). */
    internal val _error = MutableStateFlow<String?>(null)
    /** The last failure as text for a toast; call [clearError] once shown. */
    val error: StateFlow<String?> = _error
    private val _effects = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /** Effect names of incoming live messages, for the full-screen overlay. */
    val effects: SharedFlow<String> = _effects
    /** True in a channel (the group's ex carries the channel marker). */
    var isChannel by mutableStateOf(false)
        private set

    private val editState = mutableStateOf<Message?>(null)
    /** The message being edited; the next [sendText] sends an edit of it. */
    var editTarget by editState
    /** Observable form of [editTarget]. */
    val editing: State<Message?> = editState
    private val replyState = mutableStateOf<Message?>(null)
    /** The message being replied to; the next [sendText] quotes it. */
    var replyTarget by replyState
    /** Observable form of [replyTarget]. */
    val replying: State<Message?> = replyState

    private var oldest: Message? = null
    private var hasMore = true
    /** Send time of the latest edit or reaction applied per key, so an older page never overrides a newer event. */
    private val stamps = HashMap<String, Long>()
    private val onlineIDs = HashSet<String>()
    private var typingJob: Job? = null

    init {
        viewModelScope.launch {
            IM.newMessages.collect { m ->
                if (!isHere(m)) return@collect
                if (m.sendID == peerUserID && Protocol.typeOf(m) == "secret") checkKey(Protocol.payloadOf(m)?.optString("spk"))
                if (ingest(m)) {
                    merge(listOf(m))
                    Protocol.effectOf(m)?.let { _effects.tryEmit(it) }
                }
                // The view model outlives the open screen (it is kept per conversation), so only an open chat reads.
                if (AppState.currentConversationID == convID) markRead()
            }
        }
        viewModelScope.launch {
            IM.revoked.collect { r -> r.clientMsgID?.let { id -> _revokedIDs.update { it + (id to (r.revokerID == myUserID)) } } }
        }
        viewModelScope.launch {
            IM.readReceipts.collect { l ->
                l.filter { it.userID == peerUserID }.forEach { r -> _readIDs.update { it + r.msgIDList.orEmpty() } }
            }
        }
        viewModelScope.launch {
            IM.inputStates.collect { e ->
                if (e.conversationID != convID || e.userID == myUserID) return@collect
                _peerTyping.value = e.focus
                // A lost "stopped typing" event must not leave the indicator on.
                typingJob?.cancel()
                if (e.focus) typingJob = launch { delay(6000); _peerTyping.value = false }
            }
        }
        viewModelScope.launch { IM.userStatus.collect { applyStatus(it) } }
        viewModelScope.launch {
            IM.conversationChanges.collect { l -> if (groupID != null && l.any { it.conversationID == convID }) loadGroup() }
        }
        viewModelScope.launch {
            loadGroup()
            loadPresence()
            val peer = peerUserID
            if (_secretMode.value && peer != null) runCatching { checkKey(E2E.fetchPeerKey(bridge, imToken, myUserID, peer)) }
        }
        markRead()
        loadMore()
    }

    // —— history and incoming ——

    /** Loads the next older page of history in front of [messages]. */
    fun loadMore() {
        if (_loading.value || !hasMore) return
        _loading.value = true
        viewModelScope.launch {
            runCatching {
                val page = IM.history(convID, oldest, PAGE).messageList.orEmpty().sortedBy { it.sendTime }
                hasMore = page.size >= PAGE
                page.firstOrNull()?.let { oldest = it }
                merge(page.filter { ingest(it) })
            }.onFailure { _error.value = it.message }
            _loading.value = false
        }
    }

    /** Marks this conversation read (clears its unread count). */
    fun markRead() = IM.markRead(convID)

    /** Whether [m] belongs to this conversation. */
    private fun isHere(m: Message) = if (groupID != null) m.groupID == groupID
        else m.groupID.isNullOrEmpty() && (m.sendID == peerUserID || (m.sendID == myUserID && m.recvID == peerUserID))

    /** Adds or replaces messages by clientMsgID, oldest first; those not yet sent (no send time) stay last. */
    private fun merge(list: List<Message>) = _messages.update { cur ->
        Fresh((cur + list).associateBy { it.clientMsgID ?: it.toString() }.values
            .sortedBy { if (it.sendTime > 0) it.sendTime else Long.MAX_VALUE })
    }

    /**
     * A list equal only to itself. The SDK updates a sent message in place (status 1 → 2/3), so a list of the same
     * objects would count as unchanged and the row would keep its pending mark.
     */
    private class Fresh(l: List<Message>) : List<Message> by l

    /** Applies what [m] carries to the side maps; true when it is a message to show. */
    private fun ingest(m: Message): Boolean {
        val id = m.clientMsgID ?: ""
        if (m.contentType == REVOKED) {
            val by = runCatching { JSONObject(m.notificationElem.detail).optString("revokerID") }.getOrNull() ?: m.sendID
            _revokedIDs.update { it + (id to (by == myUserID)) }
        }
        val p = Protocol.payloadOf(m) ?: return true
        when (p.optString("taltetroType")) {
            "edit" -> { applyEdit(p, m.sendTime); return false }
            "reaction" -> {
                val target = p.optString("targetClientMsgID")
                val key = p.optString("key")
                val who = m.sendID ?: ""
                if (newer("$target|$key|$who", m.sendTime)) _reactions.update { all ->
                    val users = all[target]?.get(key).orEmpty().let { if (p.optBoolean("add", true)) it + who else it - who }
                    all + (target to (all[target].orEmpty() + (key to users)).filterValues { it.isNotEmpty() })
                }
                return false
            }
            "secret" -> {
                val inner = E2E.decrypt(ctx, myUserID, p) ?: return true
                if (inner.optString("kind") == "edit") { applyEdit(inner, m.sendTime); return false }
                _secretTexts.update { it + (id to inner.toString()) }
                if (inner.optString("kind") == "viewonce") expireLater(id, m.sendTime, inner.optLong("ttl"))
            }
            "viewonce" -> { _secretTexts.update { it + (id to p.toString()) }; expireLater(id, m.sendTime, p.optLong("ttl")) }
            "poll" -> loadPoll(p.optString("pollID"))
        }
        return true
    }

    private fun applyEdit(p: JSONObject, at: Long) {
        val target = p.optString("targetClientMsgID")
        if (newer(target, at)) _edits.update { it + (target to p.optString("text")) }
    }

    private fun newer(key: String, at: Long): Boolean {
        if ((stamps[key] ?: Long.MIN_VALUE) > at) return false
        stamps[key] = at
        return true
    }

    /** Hides a view-once message once its lifetime ([ttl] seconds after sending) is over; 0 waits for [viewedOnce]. */
    private fun expireLater(id: String, sentAt: Long, ttl: Long) {
        if (ttl <= 0 || sentAt <= 0) return
        viewModelScope.launch {
            delay(sentAt + ttl * 1000 - System.currentTimeMillis())
            _deletedIDs.update { it + id }
        }
    }

    /** Call when a view-once message was opened: one without a lifetime is then deleted here and on the server. */
    fun viewedOnce(msg: Message) {
        val env = _secretTexts.value[msg.clientMsgID ?: return] ?: return
        if (JSONObject(env).optLong("ttl") == 0L) delete(msg)
    }

    /** Messages of this chat matching [query]: the IM search plus edited and decrypted texts, oldest first. */
    suspend fun searchMessages(query: String): List<Message> {
        if (query.isBlank()) return _messages.value
        val found = runCatching {
            IM.searchMessages(convID, query).searchResultItems.orEmpty().flatMap { it.messageList.orEmpty() }
        }.getOrDefault(emptyList())
        val ids = found.mapNotNull { it.clientMsgID }.toSet() +
            _edits.value.filterValues { it.contains(query, true) }.keys +
            _secretTexts.value.filterValues { secretPlainOf(it)?.contains(query, true) == true }.keys
        return (_messages.value + found.filter { ingest(it) }).filter { it.clientMsgID in ids }
            .distinctBy { it.clientMsgID }.sortedBy { it.sendTime }
    }

    // —— input ——

    /** Starts editing [msg]: the next [sendText] replaces its text. */
    fun startEdit(msg: Message) { editTarget = msg; replyTarget = null }
    /** Leaves edit mode. */
    fun cancelEdit() { editTarget = null }
    /** Replies to [msg] with the next text; null clears the reply. */
    fun quote(msg: Message?) { replyTarget = msg }
    /** Tells the peer whether I am typing (call with input.isNotEmpty() as the input changes). */
    fun typing(active: Boolean) = IM.changeInputStates(convID, active)
    /** Keeps [text] as this conversation's draft (call when leaving the chat). */
    fun saveDraft(text: String) = act { IM.setDraft(convID, text) }
    /** Forgets the shown [error]. */
    fun clearError() { _error.value = null }

    // —— sending ——

    /** Sends the input: an edit of [editTarget], a quote of [replyTarget], a secret message in [secretMode], or text. */
    fun sendText(text: String) = sendTextAs(text, silent = false)
    /** Like [sendText], without a push notification for the receiver. */
    fun sendTextSilent(text: String) = sendTextAs(text, silent = true)

    private fun sendTextAs(text: String, silent: Boolean) {
        val t = text.trim()
        if (t.isEmpty()) return
        val edit = editTarget
        val reply = replyTarget
        editTarget = null; replyTarget = null
        viewModelScope.launch {
            val peer = peerUserID
            when {
                edit != null -> sendTextEdit(Protocol.typeOf(edit) == "secret", peer, edit, t)
                _secretMode.value && peer != null -> sendSecret(peer, JSONObject().put("kind", "text").put("text", t), silent)
                else -> deliver(if (reply != null) IM.createQuote(t, reply) else IM.createText(t), silent)
            }
        }
    }

    /** Seals [inner] for the peer and sends it; null (and [error]) when the peer has no key or a changed one. */
    private suspend fun sendSecret(peer: String, inner: JSONObject, silent: Boolean = false): Message? {
        val env = runCatching { E2E.buildSecretEnvelope(ctx, bridge, imToken, myUserID, peer, inner) }.getOrNull()
        if (env != null) return deliver(env, silent)
        runCatching { checkKey(E2E.fetchPeerKey(bridge, imToken, myUserID, peer)) }
        _error.value = L10n.tr("加密失败：对方未开通密聊或密钥已变更", "Encryption failed: they have no key, or their key changed")
        return null
    }

    /** Shows [msg] at once, sends it to this chat and swaps in the sent copy; on failure marks it in [failedIDs]. */
    private suspend fun deliver(msg: Message, silent: Boolean = false): Message? {
        val id = msg.clientMsgID ?: ""
        _failedIDs.update { it - id }
        ingest(msg)
        merge(listOf(msg))
        return runCatching {
            if (silent) IM.sendSilent(msg, peerUserID ?: "", groupID ?: "") else IM.send(msg, peerUserID ?: "", groupID ?: "")
        }.onSuccess { ingest(it); merge(listOf(it)) }
            .onFailure { e -> msg.status = 3; _failedIDs.update { it + id }; _error.value = e.message }
            .getOrNull()
    }

    /** Sends a failed message again. */
    fun retry(msg: Message) { viewModelScope.launch { deliver(msg) } }

    /** Sends a ready message (a poll from [Protocol.buildPollMessage]); throws when it fails. */
    suspend fun sendBuilt(msg: Message) { deliver(msg) ?: throw IllegalStateException(_error.value) }

    /** Sends [text] with a full-screen [effect] (confetti, fire, hearts, fireworks, snow, balloons, money) in its ex. */
    fun sendEffectMessage(text: String, effect: String) =
        launchSend { IM.createText(text).apply { ex = JSONObject().put("effect", effect).toString() } }
    /** Sends the recorded voice clip at [path]. */
    fun sendSound(path: String, durationSec: Long) = launchSend { IM.createSound(path, durationSec) }
    /** Sends a picked image, compressed. */
    fun sendImage(uri: Uri) = launchSend { IM.createImage(Media.compressImage(ctx, uri).path) }
    /** Sends a picked video. */
    fun sendVideo(uri: Uri) = launchSend { videoOf(Media.copyToCache(ctx, uri, "video")) }
    /** Sends a recorded round video (ex {"round": true}). */
    fun sendRoundVideo(file: File) = launchSend { videoOf(file).apply { ex = JSONObject().put("round", true).toString() } }
    /** Sends a picked file under its display name. */
    fun sendFile(uri: Uri) = launchSend { IM.createFile(Media.copyToCache(ctx, uri, "file").path, displayName(uri)) }
    /** Sends a contact card of [userID]. */
    fun sendContactCard(userID: String, nickname: String, faceURL: String?) =
        launchSend { Protocol.buildCard(userID, nickname, faceURL ?: "") }

    /**
     * Encrypts [bytes] with a fresh key, uploads the blob and sends its env (url, key, iv, mime, fileName, mediaKind
     * = [kind], ttl = [ttlSeconds], 0 = gone after viewing) sealed for the peer, or as a plain view-once message in a
     * group or to a peer without a key. Throws when it fails.
     */
    suspend fun sendViewOnce(bytes: ByteArray, mime: String, fileName: String, kind: String, ttlSeconds: Long) {
        val (blob, key, iv) = E2E.encryptBlob(bytes)
        val f = File(ctx.cacheDir, "$fileName.bin")
        withContext(Dispatchers.IO) { f.writeBytes(blob) }
        val env = JSONObject().put("kind", "viewonce").put("url", IM.uploadFile(f.path, f.name)).put("key", key)
            .put("iv", iv).put("mime", mime).put("fileName", fileName).put("mediaKind", kind).put("ttl", ttlSeconds)
        val sealed = peerUserID?.let { runCatching { E2E.buildSecretEnvelope(ctx, bridge, imToken, myUserID, it, env) }.getOrNull() }
        deliver(sealed ?: Protocol.buildViewOnce(env)) ?: throw IllegalStateException(_error.value)
    }

    private fun launchSend(build: suspend () -> Message) {
        viewModelScope.launch { runCatching { build() }.onSuccess { deliver(it) }.onFailure { _error.value = it.message } }
    }

    /** A video message for [f], with its length and first frame where the platform can read them. */
    private suspend fun videoOf(f: File): Message = withContext(Dispatchers.IO) {
        val shot = File(ctx.cacheDir, f.name + ".jpg")
        val secs = runCatching {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(f.path)
                r.getFrameAtTime(0)?.let { b -> shot.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 80, it) } }
                (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000
            } finally { r.release() }
        }.getOrDefault(0L)
        IM.createVideo(f.path, "mp4", secs, if (shot.exists()) shot.path else "")
    }

    private fun displayName(uri: Uri): String = runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "file"

    // —— message actions ——

    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch { runCatching { block() }.onFailure { _error.value = it.message } }
    }

    /** Recalls [msg] for everyone; its row becomes a "revoked" placeholder. */
    fun revoke(msg: Message) = act {
        IM.revoke(convID, msg.clientMsgID ?: "")
        _revokedIDs.update { it + (msg.clientMsgID.orEmpty() to true) }
    }

    /** Deletes [msg] here and on the server. */
    fun delete(msg: Message) = deleteMany(listOf(msg))

    /** Deletes [msgs] here and on the server (unsent ones only here). */
    fun deleteMany(msgs: List<Message>) = act {
        msgs.forEach { m ->
            val id = m.clientMsgID.orEmpty()
            if (id !in _failedIDs.value) IM.deleteMessage(convID, id)
            _deletedIDs.update { it + id }
        }
    }

    /** Toggles my [key] (emoji) reaction on [msg]; a silent reaction message tells the others. */
    fun reactToMessage(msg: Message, key: String) {
        val id = msg.clientMsgID ?: return
        val add = myUserID !in _reactions.value[id]?.get(key).orEmpty()
        act { ingest(IM.sendSilent(Protocol.buildReaction(id, key, add), peerUserID ?: "", groupID ?: "")) }
    }

    /** Pins [msg] to the group's pinned bar, or unpins it when it is pinned. */
    fun togglePin(msg: Message) {
        if (groupID == null) { _error.value = L10n.tr("仅群聊可置顶消息", "Only group messages can be pinned"); return }
        val p = _pinned.value.firstOrNull { it.clientMsgID == msg.clientMsgID }
        if (p != null) UnpinGroupMessageAction(this, p)() else PinMessageAction(this, msg)()
    }

    /** Fetches [pollID]'s current state into [polls]. */
    private fun loadPoll(pollID: String) {
        if (pollID.isEmpty()) return
        viewModelScope.launch {
            runCatching { bridge.pollGet(imToken, myUserID, pollID) }.onSuccess { p -> _polls.update { it + (pollID to p) } }
        }
    }

    // —— group ——

    /** Runs [action] with this chat's groupID, then reloads the group; failures go to [error]. */
    fun groupAction(action: suspend (groupID: String) -> Unit) {
        val gid = groupID ?: return
        act { action(gid); loadGroup() }
    }

    /** Reloads the group's info, config (pinned, slow mode, channel) and members. */
    private suspend fun loadGroup() {
        val gid = groupID ?: return
        runCatching {
            val info = IM.groupsInfo(listOf(gid)).firstOrNull()
            _groupInfo.value = info
            _pinned.value = Protocol.pinnedOf(info?.ex)
            _slowSec.value = Protocol.slowModeOf(info?.ex)
            isChannel = Protocol.isChannel(info?.ex)
            _members.value = IM.groupMembers(gid)
        }.onFailure { _error.value = it.message }
    }

    /** Sets the group announcement. */
    fun setAnnouncement(text: String) = groupAction { IM.setGroupNotification(it, text) }
    /** Sets slow mode to [seconds] (0 = off). */
    fun setGroupSlowMode(seconds: Int) = SlowModeSetAction(this, seconds)()

    /** The owner dismisses the group, anyone else quits it; [onDone] runs on success. */
    fun leaveGroup(isOwner: Boolean, onDone: () -> Unit) {
        val gid = groupID ?: return
        act { if (isOwner) IM.dismissGroup(gid) else IM.quitGroup(gid); onDone() }
    }

    // —— presence ——

    /** Subscribes to the peer's or the members' online status and reads the peer's last-seen time. */
    private suspend fun loadPresence() = runCatching {
        val ids = peerUserID?.let { listOf(it) } ?: _members.value.map { it.userID }
        if (ids.isEmpty()) return@runCatching
        IM.onlineSubscribe(ids).forEach { applyStatus(it) }
        peerUserID?.let { p -> _peerLastSeen.value = bridge.presenceGet(imToken, myUserID, listOf(p))[p] }
    }

    private fun applyStatus(s: UsersOnlineStatus) {
        val on = s.status == 1
        if (s.userID == peerUserID) {
            if (_peerOnline.value == true && !on) _peerLastSeen.value = System.currentTimeMillis()
            _peerOnline.value = on
        } else if (_members.value.any { it.userID == s.userID }) {
            if (on) onlineIDs += s.userID else onlineIDs -= s.userID
            _groupOnline.value = onlineIDs.size
        }
    }

    // —— secret chat ——

    /** Turns secret (end-to-end) mode on or off in a one-to-one chat; on needs the peer's published key. */
    fun toggleSecretMode() {
        val peer = peerUserID ?: return
        if (_secretMode.value) return setSecret(false)
        act {
            E2E.ensureKeys(getApplication(), bridge, imToken, myUserID)
            val key = E2E.fetchPeerKey(bridge, imToken, myUserID, peer)
            if (key == null) _error.value = L10n.tr("对方还未开通密聊（未发布公钥）", "They haven't enabled secret chat (no public key)")
            else { checkKey(key); setSecret(true) }
        }
    }

    private fun setSecret(on: Boolean) {
        _secretMode.value = on
        prefs.edit().putBoolean("secret_$convID", on).apply()
    }

    /** Trusts the peer's current key after it changed, so secret messages go out again. */
    fun acceptNewKeys() {
        val peer = peerUserID ?: return
        act {
            E2E.fetchPeerKey(bridge, imToken, myUserID, peer)?.let { E2E.trust(ctx, myUserID, peer, it) }
            _newKeys.value = false
        }
    }

    /** The code both sides compare to rule out a man in the middle; null when the peer has no public key. */
    suspend fun safetyCode(): String? = peerUserID?.let { E2E.safetyCode(ctx, bridge, imToken, myUserID, it) }

    private fun checkKey(key: String?) {
        val peer = peerUserID
        if (key != null && peer != null && E2E.keyChanged(ctx, myUserID, peer, key)) _newKeys.value = true
    }

    private companion object {
        const val PAGE = 50
        /** contentType of a message that was revoked. */
        const val REVOKED = 2101
    }
}
