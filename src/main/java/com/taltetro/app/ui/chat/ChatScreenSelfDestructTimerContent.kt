/*
 * Renders the self-destruct timer picker as column content: five rows, each pairing a lifetime in
 * seconds with a localized label. Tapping a row takes the pending image URI from shared state,
 * clears that state and closes the picker. It then compresses the image in the given coroutine
 * scope and sends the bytes through the view model as a view-once image with that lifetime.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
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
import com.taltetro.app.core.Media
import com.taltetro.app.ui.theme.EColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 阅后即焚图片：选好销毁时间后立即压缩并发送待发图片，到期后对双方销毁。
 */
internal class ChatScreenSelfDestructTimerContent(
                private val scope: CoroutineScope,
                private val voPendingUri: MutableState<Uri?>,
                private val voPickerOpen: MutableState<Boolean>,
                private val context: Context,
                private val vm: ChatViewModel) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) = columnScope.run {
                        Column(Modifier.fillMaxWidth().padding(18.dp)) {
                            Text(L10n.tr("⚡ 销毁时间", "⚡ Self-destruct timer"), style = MaterialTheme.typography.titleMedium)
                            Text(L10n.tr("选好时间即发送，到期后对双方自动销毁", "Sends right away; deleted for both sides when time is up"), style = MaterialTheme.typography.labelMedium,
                                color = EColors.inkSoft, modifier = Modifier.padding(bottom = 8.dp))
                            // Lifetimes are in seconds: 0 means destroy right after viewing, 3600
                            // is one hour, 86400 one day, so 3 * 86400 = 259200 is three days.
                            listOf(0L to L10n.tr("👁 查看后立即销毁", "👁 Right after viewing"), 3600L to L10n.tr("🕐 1 小时", "🕐 1 hour"),
                                86400L to L10n.tr("🕐 1 天", "🕐 1 day"), 3 * 86400L to L10n.tr("🕐 3 天", "🕐 3 days"), 7 * 86400L to L10n.tr("🕐 7 天", "🕐 7 days")).forEach { (secs, label) ->
                                Text(label, style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // The URI is captured before the state is cleared, so the
                                        // launched coroutine still has it; a null URI closes the
                                        // picker but sends nothing.
                                        val u = voPendingUri.value
                                        voPickerOpen.value = false; voPendingUri.value = null
                                        if (u != null) scope.launch {
                                            // Errors from compression, reading the file or sending
                                            // are caught here and shown as a toast with the error
                                            // message rather than escaping the coroutine.
                                            runCatching {
                                                val f = Media.compressImage(context, u)
                                                // The file name embeds the current epoch
                                                // milliseconds, as viewonce_<millis>.jpg, and the
                                                // MIME type is fixed as image/jpeg.
                                                vm.sendViewOnce(f.readBytes(), "image/jpeg", "viewonce_${System.currentTimeMillis()}.jpg", "image", secs)
                                            }.onFailure { err -> Toast.makeText(context, "阅后即焚发送失败: ${err.message}", Toast.LENGTH_SHORT).show() }
                                        }
                                    }.padding(vertical = 10.dp))
                            }
                        }
    }
}
