/*
 * Toggles voice recording: a tap while idle only requests microphone permission, while a tap
 * during recording stops the recorder and sends the captured clip.
 */
package com.taltetro.app.ui.chat

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

//  RecordToggleAction — request mic perm if not recording,
//  else stop and send the captured sound.
class RecordToggleAction(
    private val recorder: VoiceRecorder,
    private val micPerm: ManagedActivityResultLauncher<String, Boolean>,
    private val recordingState: MutableState<Boolean>,
    private val vm: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        if (recordingState.value) {
            val r = recorder.stop()
            // The flag is cleared even when stop returns null, and in that case nothing is sent.
            recordingState.value = false
            if (r != null) vm.sendSound(r.first, r.second)
        } else {
            micPerm.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
