/*
 * Acts as a click handler that closes the effect panel, then warns by toast on blank input or
 * sends the trimmed text with fx through the view model.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.L10n

/** 发特效：关闭特效面板，把输入框文字连同选中的特效一起发送。 */
internal class ChatScreenEffectSendAction(
                private val context: Context,
                private val vm: ChatViewModel,
                private val fx: String,
                private val effectOpen: MutableState<Boolean>,
                private val input: MutableState<String>,
                private val fxEffect: MutableState<String?>) : () -> Unit {
    override fun invoke() {
                            // The panel closes even when nothing is sent.
                            effectOpen.value = false
                            if (input.value.isBlank()) {
                                Toast.makeText(context, L10n.tr("先输入要配特效的文字", "Type the text for the effect first"), Toast.LENGTH_SHORT).show()
                            } else {
                                vm.sendEffectMessage(input.value.trim(), fx)
                                // Input is cleared and fxEffect set only after a send, so blank
                                // input leaves both unchanged.
                                input.value = ""; fxEffect.value = fx
                            }
    }
}
