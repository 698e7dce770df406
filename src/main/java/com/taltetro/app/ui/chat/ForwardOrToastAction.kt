/*
 * Gates multi-forward: if any selected message is secret, it only shows a short localized toast;
 * otherwise it sets the forward picker's open flag.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.taltetro.app.core.L10n

//  ForwardOrToastAction — toast if any secret message is selected,
//  else opens the multi-forward picker.
class ForwardOrToastAction(
    private val selectedHasSecret: Boolean,
    private val context: Context,
    private val multiForwardOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // selectedHasSecret is fixed when the action is built, so a new instance is needed
        // whenever the selection changes.
        if (selectedHasSecret) {
            Toast.makeText(
                context,
                L10n.tr("密聊消息不支持转发", "Secret messages can't be forwarded"),
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            multiForwardOpenState.value = true
        }
    }
}
