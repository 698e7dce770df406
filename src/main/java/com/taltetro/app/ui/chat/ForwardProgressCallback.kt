/*
 * Toasts forwarding progress on each call as done of msgs.size, so done 3 with five messages shows
 * 3/5.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast

import io.openim.android.sdk.models.Message

internal class ForwardProgressCallback(
    private val context: Context,
    private val msgs: List<Message>,
) : (Int) -> Unit {
    override fun invoke(done: Int) {
        Toast.makeText(context, "已转发 $done/${msgs.size} 条", Toast.LENGTH_SHORT).show()
    }
}
