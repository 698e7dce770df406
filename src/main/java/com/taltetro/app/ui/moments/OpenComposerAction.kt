/*
 * Builds a click handler that opens the composer by setting its shared flag.
 */
package com.taltetro.app.ui.moments

import androidx.compose.runtime.MutableState

internal fun openComposerAction(composerOpen: MutableState<Boolean>): () -> Unit = {
    composerOpen.value = true
}
