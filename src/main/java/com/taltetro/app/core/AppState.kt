package com.taltetro.app.core

/** Process-wide state that notifications, push and the keep-alive service read outside the UI. */
object AppState {
    /** Set after login (Root, KeepAliveService); messages from this ID are never announced. */
    @Volatile var myUserID: String? = null
    /** The chat on screen, so its messages raise no notification. */
    @Volatile var currentConversationID: String? = null
    /** Follows MainActivity's onStart/onStop: notifications are shown only in the background. */
    @Volatile var inForeground: Boolean = false
}
