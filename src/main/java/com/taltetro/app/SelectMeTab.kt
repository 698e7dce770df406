/*
 * Returns a callback that selects the me tab.
 */
package com.taltetro.app

import androidx.compose.runtime.MutableIntState

/**
 * Invoking it writes index 3 to tab.
 */
fun selectMeTab(tab: MutableIntState): () -> Unit = { tab.intValue = 3 }
