/*
 * Renders the safety code card as one centred column: a lock icon, a title, the code in a headline
 * style, a bilingual explanation of comparing codes, and a Close link. Its only state write is the
 * Close click, which sets safetyCodeText to null.
 */
package com.taltetro.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

// Card body of the secret-chat safety code dialog
@Composable
internal fun ColumnScope.SafetyCodeDialogContent(
    code: String,
    safetyCodeText: MutableState<String?>,
) {
                // Content sits 20 dp inside the card edges, and every child is centred
                // horizontally.
                Column(
                    Modifier.padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Filled.Lock, null, tint = EColors.Brand, modifier = Modifier.size(28.dp))
                    // Spacer is written fully qualified because it is not imported; the gaps run
                    // 8, 10, 10 and 12 dp.
                    androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
                    Text(L10n.tr("安全码", "Safety code"),
                        style = MaterialTheme.typography.titleMedium)
                    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                    // The code string is shown exactly as passed, with no grouping or
                    // reformatting.
                    Text(code, style = MaterialTheme.typography.headlineSmall, color = EColors.BrandDark)
                    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                    // Each language's text is built by joining literals with +, so L10n.tr still
                    // receives one string per language.
                    Text(
                        L10n.tr("与对方核对此码，双方一致说明没有中间人。密聊为端到端加密，" +
                            "服务器只保存密文，无法阅读内容。",
                            "Compare this code with the other side; if both match there is no " +
                            "man-in-the-middle. Secret chats are end-to-end encrypted and the " +
                            "server stores only ciphertext."),
                        style = MaterialTheme.typography.bodyMedium,
                        color = EColors.InkSoft)
                    androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
                    // Because padding follows clickable, the 6 dp padding is part of the tap area
                    // around the Close text.
                    Text(
                        L10n.tr("关闭", "Close"),
                        color = EColors.Brand,
                        modifier = Modifier.clickable { safetyCodeText.value = null }
                            .padding(6.dp),
                    )
                }
}
