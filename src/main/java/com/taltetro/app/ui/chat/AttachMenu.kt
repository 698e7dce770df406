/*
 * Builds the + menu and its activity-result launchers. Photo, video and file picks go straight to
 * the matching send call on the view model. A view-once pick only stores the URI in ChatUi and
 * opens the timer picker, and a round video is captured into the file held in ui.roundCapFile and
 * then sent. Each item's onClick is an action object that also receives ui.attachOpen, and the
 * other items only open dialogs whose state lives in ChatUi.
 */
package com.taltetro.app.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import com.taltetro.app.core.L10n

/**
 * The attach menu under the + button: media and files (sent as soon as they are picked), view-once photo
 * (then its timer), round video, contact card, poll, effect, and the silent-send switch.
 */
@Composable
internal fun AttachMenu(vm: ChatViewModel, ui: ChatUi) {
    val context = LocalContext.current
    // A cancelled picker returns a null URI, and nothing is sent.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { vm.sendImage(it) } }
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { vm.sendVideo(it) } }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { vm.sendFile(it) } }
    // Nothing is sent here. The URI waits in voPendingUri, and voPickerOpen shows the timer choice
    // that follows.
    val pickViewOnce = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { ui.voPendingUri.value = uri; ui.voPickerOpen.value = true }
    }
    // The result is only a success flag. The target file is read from ui.roundCapFile, which
    // CaptureRoundVideoAction receives with the launcher. Nothing is sent on failure or when no
    // file is stored.
    val captureRoundVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        val f = ui.roundCapFile.value
        if (ok && f != null) vm.sendRoundVideo(f)
    }
    // The menu's visibility is ui.attachOpen, so dismissing it goes through CloseAttachMenu on
    // that same state.
    DropdownMenu(expanded = ui.attachOpen.value, onDismissRequest = CloseAttachMenu(ui.attachOpen)) {
        DropdownMenuItem(text = { Text(L10n.tr("🖼 图片", "🖼 Photo")) }, onClick = PickImageAction(pickImage, ui.attachOpen))
        DropdownMenuItem(text = { Text(L10n.tr("🎬 视频", "🎬 Video")) }, onClick = PickVideoAction(pickVideo, ui.attachOpen))
        DropdownMenuItem(text = { Text(L10n.tr("📄 文件", "📄 File")) }, onClick = PickFileAction(pickFile, ui.attachOpen))
        DropdownMenuItem(text = { Text(L10n.tr("👁 阅后即焚图片", "👁 View-once photo")) }, onClick = PickViewOnceImageAction(pickViewOnce, ui.attachOpen))
        DropdownMenuItem(text = { Text(L10n.tr("⭕ 圆形视频", "⭕ Round video")) },
            onClick = CaptureRoundVideoAction(ui.attachOpen, context, captureRoundVideo, ui.roundCapFile))
        DropdownMenuItem(text = { Text(L10n.tr("👤 名片", "👤 Contact card")) }, onClick = OpenContactPickAction(ui.attachOpen, ui.contactPickOpen))
        DropdownMenuItem(text = { Text(L10n.tr("📊 投票", "📊 Poll")) }, onClick = OpenPollCreateAction(ui.attachOpen, ui.pollCreateOpen))
        DropdownMenuItem(text = { Text(L10n.tr("🎉 特效消息", "🎉 Effect message")) }, onClick = OpenEffectAction(ui.attachOpen, ui.effectOpen))
        // The label and icon read ui.silentMode on each recomposition, so they show the current
        // state of the toggle.
        DropdownMenuItem(
            text = { Text(if (ui.silentMode.value) L10n.tr("静音发送：开", "Silent send: on") else L10n.tr("静音发送：关", "Silent send: off")) },
            leadingIcon = { SilentModeIcon(ui.silentMode)() },
            onClick = ToggleSilentMode(ui.attachOpen, ui.silentMode),
        )
    }
}
