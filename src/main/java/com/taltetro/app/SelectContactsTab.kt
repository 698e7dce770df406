/*
 * Returns a callback that selects the contacts tab.
 */
package com.taltetro.app

import androidx.compose.runtime.MutableIntState

/**
 * Invoking it writes index 1 to tab.
 */
fun selectContactsTab(tab: MutableIntState): () -> Unit = { tab.intValue = 1 }
