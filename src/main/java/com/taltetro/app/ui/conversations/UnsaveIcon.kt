/*
 * Stored composable lambda that draws a close icon described with the localized unsave text.
 */
package com.taltetro.app.ui.conversations

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taltetro.app.core.L10n

/**
 * The Modifier is passed positionally as Icon's third parameter, and size(16.dp) makes it smaller
 * than the other unsized icons here; with no tint given, the default content color applies.
 */
internal val UnsaveIcon: @Composable () -> Unit = {
                                        Icon(
                                            Icons.Filled.Close,
                                            contentDescription = L10n.tr("取消收藏", "Unsave"),
                                            Modifier.size(16.dp)
                                        )
                                    }
