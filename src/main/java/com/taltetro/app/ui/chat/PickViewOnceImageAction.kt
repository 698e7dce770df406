package com.taltetro.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickViewOnceImageAction(
    private val pickViewOnce: ManagedActivityResultLauncher<String, Uri?>,
    private val attachOpen: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        attachOpen.value = false
        // Same image filter as a normal pick; only the launcher differs.
        pickViewOnce.launch("image/*")
    }
}
