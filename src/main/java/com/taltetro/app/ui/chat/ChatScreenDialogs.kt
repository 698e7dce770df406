/*
 * Collects every chat-screen dialog into one composable placed once by the screen. Each dialog
 * appears while its `ChatUi` flag or target value is set and closes by resetting that value, so
 * showing a dialog elsewhere means setting state rather than calling anything here. Image and
 * video previews share a full-screen black `Viewer`. The file also holds the scheduled-message
 * dialog, which loads the server list and filters it to this chat, and the poll creator, which
 * edits options held in `ChatUi` and resets them after submitting.
 */
package com.taltetro.app.ui.chat

import android.widget.VideoView

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil.compose.AsyncImage

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

import io.openim.android.sdk.models.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Every dialog of the chat screen, each shown while its flag or target in [ChatUi] is set. */
@Composable
internal fun ChatDialogs(
    vm: ChatViewModel, ui: ChatUi, me: String, token: String, friendId: String?, scope: CoroutineScope, messages: State<List<Message>>,
) {
    val context = LocalContext.current
    // These two check their own `ChatUi` state internally, so they are called unconditionally,
    // unlike the dialogs below.
    ForwardPickers(vm, ui, messages, scope)
    ContactPicker(vm, ui)
    if (ui.reportOpen.value) ReportDialog(vm, ui, me, token, friendId, scope)
    // The comment sheet is composed per message ID. Setting `commentsFor` to another ID swaps its
    // contents.
    ui.commentsFor.value?.let { CommentsSheet(vm, ui, it, me, token, scope) }
    // A tap anywhere on the black backdrop, including the image, clears the preview.
    ui.previewImage.value?.let { url -> Viewer({ ui.previewImage.value = null }) { AsyncImage(url, L10n.tr("图片", "Photo"), Modifier.fillMaxWidth()) } }
    ui.previewVideo.value?.let { url ->
        Viewer({ ui.previewVideo.value = null }) {
            // The path is set and playback started only in the factory, which runs when the view
            // is created, once per appearance of the viewer.
            AndroidView({ VideoView(it).apply { setVideoPath(url); start() } }, Modifier.fillMaxWidth().height(360.dp))
        }
    }
    // Dismissing and the Close button both clear `summaryResult`, which is the only thing that
    // hides this dialog. The key points are listed as bullets under the summary.
    ui.summaryResult.value?.let { s ->
        AlertDialog(
            onDismissRequest = ClearSummaryResultAction(ui.summaryResult),
            confirmButton = { TextButton(onClick = ClearSummaryResultAction(ui.summaryResult)) { Text(L10n.tr("关闭", "Close")) } },
            title = { Text(L10n.tr("AI 总结", "AI Summary")) },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(s.summary); s.points.forEach { Text("• $it") } } },
        )
    }
    if (ui.scheduleOpen.value) ScheduleDialog(vm, ui, me, token, friendId, scope)
    if (ui.pollCreateOpen.value) PollCreateDialog(vm, ui, me, token, scope)
    // `EffectColumnContent` gets `effectOpen` itself, so its content can close the dialog.
    if (ui.effectOpen.value) Dialog(onDismissRequest = { ui.effectOpen.value = false }) {
        Card { with(EffectColumnContent(context, vm, ui.effectOpen, ui.input, ui.fxEffect)) { Content() } }
    }
    // Dismissing also drops the pending URI, so a closed picker leaves nothing queued.
    if (ui.voPickerOpen.value) Dialog(onDismissRequest = { ui.voPickerOpen.value = false; ui.voPendingUri.value = null }) {
        Card { ChatScreenSelfDestructTimerContent(scope, ui.voPendingUri, ui.voPickerOpen, context, vm)(this) }
    }
    // The code stays in state until dismissed. `SafetyCodeDialogContent` is also given the state,
    // so it can clear it.
    ui.safetyCodeText.value?.let { code -> Dialog(onDismissRequest = { ui.safetyCodeText.value = null }) { Card { SafetyCodeDialogContent(code, ui.safetyCodeText) } } }
    // `BlockConfirmContent` receives `peerBlocked` as well as the confirm flag, so it can update
    // the block state and close the dialog.
    if (ui.blockConfirm.value) Dialog(onDismissRequest = { ui.blockConfirm.value = false }) {
        Card { with(BlockConfirmContent(ui.blockConfirm, scope, friendId, context, ui.peerBlocked)) { Content() } }
    }
}

/** A full-screen dark viewer that closes on tap. */
@Composable
private fun Viewer(onClose: () -> Unit, content: @Composable () -> Unit) {
    // Turning off the platform default width lets the black box cover the whole screen instead of
    // a dialog-sized card.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onClose), contentAlignment = Alignment.Center) { content() }
    }
}

/** Text plus a delay in minutes, sent by the server at that time; below it my scheduled messages for this chat. */
@Composable
private fun ScheduleDialog(vm: ChatViewModel, ui: ChatUi, me: String, token: String, friendId: String?, scope: CoroutineScope) {
    val context = LocalContext.current
    // The same defaulted IDs go to both sending and the list filter at the bottom, so only items
    // saved with this chat's pair of IDs are shown.
    val recvID = friendId ?: ""
    val groupID = vm.groupID ?: ""
    // Runs once per opening of the dialog and fills `ui.scheduleItems` from the server.
    LaunchedEffect(Unit) { scheduleDialogRefresh(scope, vm.bridge, token, me, ui.scheduleItems) }
    AlertDialog(
        onDismissRequest = { ui.scheduleOpen.value = false },
        title = { Text(L10n.tr("⏰ 定时消息", "⏰ Scheduled message")) },
        confirmButton = {
            TextButton(onClick = scheduleDialogSend(context, scope, vm.bridge, token, me, recvID, groupID, ui.scheduleText, ui.scheduleMinutes, ui.scheduleItems)) {
                Text(L10n.tr("定时发送", "Schedule"))
            }
        },
        dismissButton = { TextButton(onClick = { ui.scheduleOpen.value = false }) { Text(L10n.tr("关闭", "Close")) } },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(ui.scheduleText.value, scheduleDialogTextUpdate(ui.scheduleText), label = { Text(L10n.tr("内容", "Message")) })
                OutlinedTextField(ui.scheduleMinutes.value, scheduleDialogMinutesFilter(ui.scheduleMinutes),
                    label = { Text(L10n.tr("几分钟后", "In minutes")) }, singleLine = true)
                Row(Modifier.padding(vertical = 4.dp)) {
                    // The presets read 5→"5m", 30→"30m", 60→"1h" and 1440→"24h". The "h" labels
                    // divide by 60 as integers.
                    listOf(5, 30, 60, 1440).forEach { m ->
                        Text(if (m < 60) "${m}m" else "${m / 60}h", Modifier.clickable(onClick = scheduleDialogMinutesPreset(m, ui.scheduleMinutes)).padding(8.dp),
                            color = EColors.brand)
                    }
                }
                // Uses the device locale and no year. `sendAt` is given to `Date` as epoch
                // milliseconds.
                val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                // Already-sent items stay in the list but are greyed and marked as sent.
                ui.scheduleItems.value.filter { it.recvID == recvID && it.groupID == groupID }.forEach { item ->
                    Text("${fmt.format(Date(item.sendAt))}  ${item.text}" + if (item.sent) L10n.tr("（已发送）", " (sent)") else "",
                        style = MaterialTheme.typography.bodyMedium, color = if (item.sent) EColors.inkSoft else EColors.ink)
                }
            }
        },
    )
}

/** Question, options (at least two), multiple choice and anonymous switches; creating sends the poll card. */
@Composable
private fun PollCreateDialog(vm: ChatViewModel, ui: ChatUi, me: String, token: String, scope: CoroutineScope) {
    val context = LocalContext.current
    // The callback runs only if `pollCreateDialogSubmit` accepts the input. It then closes the
    // dialog and resets the question and options to two blanks. The multiple-choice and anonymous
    // flags keep their values for the next poll.
    val submit = pollCreateDialogSubmit(context, ui.pollQuestion, ui.pollOptions, ui.pollMulti, ui.pollAnonymous) { q, opts, multi, anon ->
        ui.pollCreateOpen.value = false
        ui.pollQuestion.value = ""; ui.pollOptions.value = listOf("", "")
        scope.launch { createPoll(vm.bridge, token, me, q, opts, multi, anon, vm, context) }
    }
    AlertDialog(
        onDismissRequest = { ui.pollCreateOpen.value = false },
        title = { Text(L10n.tr("📊 发起投票", "📊 New poll")) },
        confirmButton = { TextButton(onClick = submit) { Text(L10n.tr("发起", "Create")) } },
        dismissButton = { TextButton(onClick = { ui.pollCreateOpen.value = false }) { Text(L10n.tr("取消", "Cancel")) } },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(ui.pollQuestion.value, PollQuestionChange(ui.pollQuestion), label = { Text(L10n.tr("问题", "Question")) })
                ui.pollOptions.value.forEachIndexed { i, o ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The index ties each field's update and label to its position in
                        // `pollOptions`.
                        OutlinedTextField(o, pollCreateDialogOptionUpdate(ui.pollOptions, i), Modifier.weight(1f), label = pollCreateDialogOptionLabel(i))
                        // The remove button appears only above two options, so the list can't drop
                        // below two from this dialog.
                        if (ui.pollOptions.value.size > 2) TextButton(onClick = pollCreateDialogOptionRemove(ui.pollOptions, i)) { Text("✕") }
                    }
                }
                TextButton(onClick = pollCreateDialogOptionAdd(ui.pollOptions)) { Text(L10n.tr("＋ 选项", "＋ Option")) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(ui.pollMulti.value, { pollCreateDialogMultiToggle(ui.pollMulti)() })
                    Text(L10n.tr("多选", "Multiple choice"))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(ui.pollAnonymous.value, { pollCreateDialogAnonymousToggle(ui.pollAnonymous)() })
                    Text(L10n.tr("匿名", "Anonymous"))
                }
            }
        },
    )
}
