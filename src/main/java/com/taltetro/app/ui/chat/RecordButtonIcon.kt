/*
 * Draws the record button icon, reading recordingState so that the icon, the label and the tint
 * recompose together when recording starts or stops.
 */
package com.taltetro.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

//  RecordButtonIcon — toggles the waveform /
//  mic icon by recording state.
class RecordButtonIcon(private val recordingState: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // While recording, it shows a waveform icon with danger tint and a "Stop and send" label,
        // matching the stop branch of RecordToggleAction; when idle, it shows a mic icon with soft
        // ink tint and "Record voice".
        Icon(
            if (recordingState.value) Icons.Filled.GraphicEq else Icons.Filled.Mic,
            contentDescription = if (recordingState.value) L10n.tr("停止并发送", "Stop and send")
            else L10n.tr("录音", "Record voice"),
            tint = if (recordingState.value) EColors.danger else EColors.inkSoft,
        )
    }
}
