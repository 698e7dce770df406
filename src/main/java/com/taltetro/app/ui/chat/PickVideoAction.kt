package com.taltetro.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickVideoAction(
    private val pickVideo: ManagedActivityResultLauncher<String, Uri?>,
    private val attachOpen: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        // Menu closes first; the MIME filter limits the picker to video.
        attachOpen.value = false
        pickVideo.launch("video/*")
    }
}
