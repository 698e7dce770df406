/*
 * Stored composable lambda that shows the empty-state message for the public group list.
 */
package com.taltetro.app.ui.conversations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

/**
 * The LazyItemScope receiver means it can only be called inside a lazy list item block; the text
 * is drawn in EColors.InkSoft.
 */
internal val NoPublicGroupsText: @Composable LazyItemScope.() -> Unit = {
                            Text(
                                text = L10n.tr(
                                    "暂无公开群。群主可在群设置里「发布到公开目录」。",
                                    "No public groups yet. Owners can publish in group settings.",
                                ),
                                color = EColors.InkSoft,
                            )
                        }
