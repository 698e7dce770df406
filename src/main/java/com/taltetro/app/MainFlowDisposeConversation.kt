/*
 * Compose calls dispose when the owning DisposableEffect leaves composition or restarts, so shared
 * AppState resets to null.
 */
package com.taltetro.app

import androidx.compose.runtime.DisposableEffectResult

import com.taltetro.app.core.AppState

/**
 * 离开 MainFlow 时清除「当前打开的聊天」标记。
 */
class MainFlowDisposeConversation : DisposableEffectResult {
    override fun dispose() {
        AppState.currentConversationID = null
    }
}
