/*
 * Returns a callback that selects the chats tab.
 */
package com.taltetro.app

import androidx.compose.runtime.MutableIntState

/**
 * Invoking it writes index 0 to tab.
 */
fun selectChatsTab(tab: MutableIntState): () -> Unit = { tab.intValue = 0 }
