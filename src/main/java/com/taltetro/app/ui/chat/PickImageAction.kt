package com.taltetro.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickImageAction(
    private val pickImage: ManagedActivityResultLauncher<String, Uri?>,
    private val attachOpen: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        // Closes the menu before the picker opens, so it stays closed afterwards.
        attachOpen.value = false
        pickImage.launch("image/*")
    }
}
