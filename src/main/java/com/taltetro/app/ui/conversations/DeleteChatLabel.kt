/*
 * Stored composable lambda that renders the localized delete-chat caption as Text.
 */
package com.taltetro.app.ui.conversations

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

/**
 * It has no receiver, so it fits any plain composable slot; the text uses EColors.Danger.
 */
internal val DeleteChatLabel: @Composable () -> Unit = {
                            Text(
                                text = L10n.tr("删除会话", "Delete chat"),
                                color = EColors.Danger,
                            )
                        }
