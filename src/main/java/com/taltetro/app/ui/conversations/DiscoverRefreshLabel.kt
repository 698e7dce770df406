/*
 * Stored composable lambda that shows the localized refresh caption.
 */
package com.taltetro.app.ui.conversations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.taltetro.app.core.L10n

/**
 * The RowScope receiver lets it be passed as a button's content slot.
 */
internal val DiscoverRefreshLabel: @Composable RowScope.() -> Unit = {
                                Text(L10n.tr("刷新", "Refresh"))
                            }
