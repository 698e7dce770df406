package com.taltetro.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.taltetro.app.core.Media

import org.json.JSONObject

// Decrypts the view-once image; shows it on success, otherwise marks the card as failed.
private suspend fun loadSecretViewOnceBitmap(
    context: Context,
    env: JSONObject,
    bmp: MutableState<ImageBitmap?>,
    failed: MutableState<Boolean>,
) {
    // Any decryption exception sets failed and leaves bmp as it was; success never resets failed
    // to false.
    runCatching { Media.decryptSecretImageBitmap(context, env) }
        .onSuccess { bmp.value = it.asImageBitmap() }
        .onFailure { failed.value = true }
}
