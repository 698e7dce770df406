/*
 * Stored composable lambda that draws the filled star icon for saved messages, with a localized
 * description.
 */
package com.taltetro.app.ui.conversations

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

/**
 * With no size modifier, the Icon keeps its default size; the tint is EColors.InkSoft.
 */
internal val SavedMessagesIcon: @Composable () -> Unit = {
                        Icon(
                            imageVector = Icons.Filled.Star,
                            contentDescription = L10n.tr("收藏消息", "Saved messages"),
                            tint = EColors.InkSoft,
                        )
                    }
