/*
 * Chats tab icon whose content description comes from L10n.t("tabChats") for the current language.
 */
package com.taltetro.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.taltetro.app.core.L10n

/**
 * Reading lang.value recomposes this icon on a language change.
 */
@Composable
fun ChatsTabIcon(lang: State<String>) = Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = L10n.t("tabChats", lang.value))
