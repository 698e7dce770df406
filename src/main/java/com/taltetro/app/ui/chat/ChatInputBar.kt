/*
 * Builds the chat input area as a run of composables emitted straight into the caller's layout,
 * with no wrapper of their own: optional reply and edit bars, AI suggestion chips, slash-command
 * suggestions, the main row, and an emoji panel below it. All parts read and write the shared
 * `ui.input` state, and chips, commands, emoji and typing all change that one value. The main row
 * swaps the mic for a send button once there is text or an edit is under way. Slow mode disables
 * sending while `ui.slowLeft` is not zero.
 */
package com.taltetro.app.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

import kotlinx.coroutines.CoroutineScope

/** Bot commands offered while the input starts with "/". */
private val SlashCommands = listOf("/help", "/ai ", "/summary", "/translate ", "/remind ")

/**
 * The input bar: reply / edit bar, AI chips, slash commands, then attach, emoji, the field and mic or send
 * (a countdown in slow mode), and the emoji panel under it.
 */
@Composable
internal fun ChatInputBar(vm: ChatViewModel, ui: ChatUi, scope: CoroutineScope, secretMode: State<Boolean>) {
    val input = ui.input
    // The reply and edit bars are checked separately, so both appear, reply first, if `replying`
    // and `editing` are set together.
    vm.replying.value?.let { r -> ContextBar("↩ " + (r.senderNickname ?: "") + ": " + briefOf(r), CancelQuoteAction(vm)) }
    if (vm.editing.value != null) ContextBar(L10n.tr("✏️ 编辑消息", "✏️ Editing message"), CancelEditAction(vm, input))
    if (ui.aiChips.value.isNotEmpty()) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            ui.aiChips.value.forEach { chip -> Chip(chip, ChipAction(chip, input, ui.aiChips)) }
            IconButton(onClick = ClearAiChipsAction(ui.aiChips)) { Icon(Icons.Filled.Close, L10n.tr("关闭建议", "Hide suggestions")) }
        }
    }
    // Prefix matching uses the trimmed input, but the exclusion compares the raw input. "/t" shows
    // "/translate ". "/" shows all five. "/ai" still shows "/ai ", but the exact "/ai " hides it.
    // "/ai hello" matches nothing.
    if (input.value.startsWith("/")) {
        SlashCommands.filter { it.startsWith(input.value.trim()) && it != input.value }.forEach { cmd ->
            Text(cmd, Modifier.fillMaxWidth().clickable(onClick = InsertCommandAction(cmd, input)).padding(horizontal = 16.dp, vertical = 8.dp),
                color = EColors.brand)
        }
    }
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // `AttachMenu` shares this `Box` with the button that sets `ui.attachOpen`.
        Box {
            IconButton(onClick = OpenAttachMenu(ui.attachOpen)) { Icon(Icons.Filled.AddCircle, L10n.tr("更多", "More"), tint = EColors.inkSoft) }
            AttachMenu(vm, ui)
        }
        IconButton(onClick = ToggleEmojiOpen(ui.emojiOpen)) { EmojiIcon(ui.emojiOpen)() }
        OutlinedTextField(input.value, SetInputAction(input), Modifier.weight(1f), maxLines = 4,
            placeholder = { ChatInputPlaceholder(ui.recording, vm.editing, secretMode)() })
        // While editing, the send button shows even if the text is blank, so an edit can always be
        // submitted.
        if (input.value.isBlank() && vm.editing.value == null) RecordButton(vm, ui)
        else {
            // This is a one-shot pulse. Setting `sendPop` animates the scale to 1.3. The finish
            // listener clears the flag, which animates back to 1. The second finish sets false
            // again and changes nothing.
            val pop by animateFloatAsState(if (ui.sendPop.value) 1.3f else 1f, finishedListener = { ui.sendPop.value = false }, label = "sendPop")
            val slowSec = vm.slowSec.collectAsState().value
            // Enabled only when `slowLeft` is exactly 0. The countdown value is what
            // `SendButtonContent` draws.
            IconButton(
                onClick = SendMessageAction(vm, scope, slowSec, ui.sendPop, ui.silentMode, input, ui.aiChips, ui.lastSentAt),
                enabled = ui.slowLeft.value == 0, modifier = Modifier.scale(pop),
            ) { SendButtonContent(ui.slowLeft, ui.silentMode)() }
        }
    }
    // The panel sits below the main row and stays open after a pick, so several emojis can be
    // added in a row.
    if (ui.emojiOpen.value) EmojiPanel(ui)
}

/** The bar over the input saying what the next send does (reply / edit), with × to drop it. */
@Composable
private fun ContextBar(text: String, onClose: () -> Unit) {
    // The text takes all spare width at one line, which keeps the close button pinned at the end.
    Row(Modifier.fillMaxWidth().background(EColors.brandLight).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.labelMedium, color = EColors.brandDark)
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, L10n.tr("取消", "Cancel")) }
    }
}

@Composable
private fun Chip(text: String, onClick: () -> Unit) {
    // Modifier order matters here. The outer end padding spaces chips apart outside the
    // background. `clickable` comes after the background, so the whole rounded chip reacts. The
    // inner padding comes after `clickable`, so the touch area includes it.
    Text(text, Modifier.padding(end = 6.dp).background(EColors.brandLight, RoundedCornerShape(14.dp)).clickable(onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 5.dp), style = MaterialTheme.typography.labelMedium, color = EColors.brandDark)
}

/** Mic: asks for the permission, records once granted; tapping again stops and sends. */
@Composable
private fun RecordButton(vm: ChatViewModel, ui: ChatUi) {
    val context = LocalContext.current
    // `remember` has no key, so the same recorder survives recompositions for as long as the
    // button stays composed.
    val recorder = remember { VoiceRecorder(context) }
    // Recording starts and the flag is set only when permission is granted. A denial changes
    // nothing.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) { recorder.start(); ui.recording.value = true }
    }
    IconButton(onClick = RecordToggleAction(recorder, micPerm, ui.recording, vm)) { RecordButtonIcon(ui.recording)() }
}

/**
 * 32 entries, which `EmojiPanel` lays out as four full rows of eight.
 */
private val Emojis = listOf(
    "😀", "😂", "🥹", "😍", "😘", "😎", "🤔", "😅", "😭", "😡", "👍", "👎", "👏", "🙏", "💪", "🎉",
    "❤️", "💔", "🔥", "✨", "🌹", "☕", "🍺", "🎂", "😴", "🤝", "👌", "🙈", "😇", "🤗", "😱", "🥳",
)

@Composable
private fun EmojiPanel(ui: ChatUi) {
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        // Each cell gets `weight(1f)`, so the eight cells in a row share its width equally.
        Emojis.chunked(8).forEach { row ->
            Row {
                // Each tap appends to the current input rather than inserting at the cursor.
                row.forEach { e ->
                    Text(e, Modifier.weight(1f).clickable(onClick = AppendInputAction(e, ui.input)).padding(6.dp),
                        style = MaterialTheme.typography.titleLarge)
                }
            }
        }
    }
}
