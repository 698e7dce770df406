/*
 * Renders the effect picker's body as a title, a hint, and one tappable row for each full-screen
 * effect. Each row's click handler is a new ChatScreenEffectSendAction built from the shared
 * context, view model, the row's effect id and the effectOpen, input and fxEffect states. This
 * class writes none of those states itself. It only hands them to the action, so what a tap
 * changes is decided there.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

/** 特效卡片的 ColumnScope 内容：选择一种全屏特效。 */
internal class EffectColumnContent(
    private val context: Context,
    private val vm: ChatViewModel,
    private val effectOpen: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val fxEffect: MutableState<String?>,
) {
    /**
     * Content is a ColumnScope extension, so it can only be called from inside a column-like
     * parent. It still wraps everything in its own full-width Column padded 18 dp on every side.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.fillMaxWidth().padding(18.dp)) {
            Text(
                L10n.tr("🎉 特效消息", "🎉 Effect message"),
                style = MaterialTheme.typography.titleMedium
            )
            // The 8 dp bottom padding keeps this hint apart from the first effect row.
            Text(
                L10n.tr("随当前输入的文字一起发送全屏特效", "Send a full-screen effect with your text"),
                style = MaterialTheme.typography.labelMedium,
                color = EColors.inkSoft, modifier = Modifier.padding(bottom = 8.dp)
            )
            // First of each pair is the effect id passed to ChatScreenEffectSendAction; the second is only
            // the localized label, so translations never change the id. List order is display
            // order. Clickable precedes padding, so each full-width row's tap area includes its
            // vertical padding.
            listOf(
                "confetti" to L10n.tr("🎊 彩带", "🎊 Confetti"),
                "fire" to L10n.tr("🔥 火焰", "🔥 Fire"),
                "hearts" to L10n.tr("❤️ 爱心", "❤️ Hearts"),
                "fireworks" to L10n.tr("🎆 烟花", "🎆 Fireworks"),
                "snow" to L10n.tr("❄️ 飘雪", "❄️ Snow"),
                "balloons" to L10n.tr("🎈 气球", "🎈 Balloons"),
                "money" to L10n.tr("💸 金币雨", "💸 Money rain")
            ).forEach { (id, name) ->
                Text(
                    name,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.fillMaxWidth()
                        .clickable(onClick = ChatScreenEffectSendAction(context, vm, id, effectOpen, input, fxEffect)).padding(vertical = 10.dp)
                )
            }
        }
    }
}
