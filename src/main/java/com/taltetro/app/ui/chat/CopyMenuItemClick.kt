/*
 * Menu click handler that closes the menu, copies the message text to the clipboard and confirms
 * with a localized toast.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.taltetro.app.core.L10n

import io.openim.android.sdk.models.Message

internal class CopyMenuItemClick(
    private val clipboard: ClipboardManager,
    private val editedText: String?,
    private val secretPlain: String?,
    private val msg: Message,
    private val context: Context,
    private val menuOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        menuOpen.value = false
        // Edited text wins, then secretPlain, and only when both are null does it fall back to
        // textOf(msg).
        clipboard.setText(AnnotatedString(editedText ?: secretPlain ?: textOf(msg)))
        Toast.makeText(context, L10n.tr("已复制", "Copied"), Toast.LENGTH_SHORT).show()
    }
}
