package com.taltetro.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickFileAction(
    private val pickFile: ManagedActivityResultLauncher<String, Uri?>,
    private val attachOpen: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        attachOpen.value = false
        pickFile.launch("*/*")
    }
}
