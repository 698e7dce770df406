/*
 * Holds the chat screen's state as separate Compose MutableState fields. Each field can then be
 * passed alone to the code that reads or writes it, and a write to one invalidates only what reads
 * that field. Nothing here reacts to changes or keeps fields consistent with each other; pairs
 * such as reportTarget and reportOpen are kept in step by the code that writes them. Every field
 * starts empty, false, null or zero except three: input starts as the given draft, peerAllowCalls
 * starts true, and pollOptions starts with two blank entries.
 */
package com.taltetro.app.ui.chat

import android.net.Uri

import androidx.compose.runtime.mutableStateOf

import com.taltetro.app.data.BridgeApi

import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.Message

import java.io.File

/**
 * The chat screen's own state (input, search, selection, open dialogs and their fields), kept by [ChatScreen]
 * and handed to its parts; what belongs to the conversation itself lives in [ChatViewModel].
 */
internal class ChatUi(draft: String) {
    // input bar
    val input = mutableStateOf(draft)
    val aiChips = mutableStateOf(listOf<String>())
    val emojiOpen = mutableStateOf(false)
    val attachOpen = mutableStateOf(false)
    val silentMode = mutableStateOf(false)
    val recording = mutableStateOf(false)
    val sendPop = mutableStateOf(false)
    val lastSentAt = mutableStateOf(0L)
    val slowLeft = mutableStateOf(0)

    // top bar and the bars above the list
    val searchOpen = mutableStateOf(false)
    val searchQuery = mutableStateOf("")
    val summaryLoading = mutableStateOf(false)
    val summaryResult = mutableStateOf<BridgeApi.AiSummary?>(null)
    val peerBlocked = mutableStateOf(false)
    val blockConfirm = mutableStateOf(false)
    /**
     * Starts true, so calls count as allowed until something writes false.
     */
    val peerAllowCalls = mutableStateOf(true)
    val pinnedExpanded = mutableStateOf(false)
    /**
     * Null means no code is held; the nullable type matches ChatViewModel.safetyCode(), which
     * gives null when the peer has no public key.
     */
    val safetyCodeText = mutableStateOf<String?>(null)

    // message list and its menu
    val selMode = mutableStateOf(false)
    /**
     * The state holds a read-only Set, so adding or removing an entry means writing a new set,
     * which is what notifies readers; duplicate entries collapse.
     */
    val selected = mutableStateOf(setOf<String>())
    val commentsFor = mutableStateOf<String?>(null)
    val forwardMsg = mutableStateOf<Message?>(null)
    val multiForwardOpen = mutableStateOf(false)
    val conversations = mutableStateOf(listOf<ConversationInfo>())
    val previewImage = mutableStateOf<String?>(null)
    val previewVideo = mutableStateOf<String?>(null)
    val reportTarget = mutableStateOf<Message?>(null)
    val reportOpen = mutableStateOf(false)

    // attach menu dialogs
    val contactPickOpen = mutableStateOf(false)
    val contactQuery = mutableStateOf("")
    val voPendingUri = mutableStateOf<Uri?>(null)
    val voPickerOpen = mutableStateOf(false)
    val roundCapFile = mutableStateOf<File?>(null)
    val effectOpen = mutableStateOf(false)
    val fxEffect = mutableStateOf<String?>(null)
    val pollCreateOpen = mutableStateOf(false)
    val pollQuestion = mutableStateOf("")
    /**
     * Starts with two blank strings, giving two option slots before any are added; since the list
     * is read-only, a change must assign a new list.
     */
    val pollOptions = mutableStateOf(listOf("", ""))
    val pollMulti = mutableStateOf(false)
    val pollAnonymous = mutableStateOf(false)

    // schedule dialog
    val scheduleOpen = mutableStateOf(false)
    val scheduleText = mutableStateOf("")
    /**
     * Kept as the raw text of the field, not a number, so parsing it and handling blank or
     * non-numeric input is left to its readers.
     */
    val scheduleMinutes = mutableStateOf("")
    val scheduleItems = mutableStateOf(listOf<BridgeApi.ScheduleItem>())

    // group panel
    val groupPanelOpen = mutableStateOf(false)
    val inviteOpen = mutableStateOf(false)
    val bots = mutableStateOf(listOf<BridgeApi.GroupBot>())
    val botBusy = mutableStateOf("")
    val inviteLink = mutableStateOf("")
    val published = mutableStateOf(false)
    val memberMenuFor = mutableStateOf<String?>(null)
    val announcementEditing = mutableStateOf(false)
    val announcementDraft = mutableStateOf("")
}
