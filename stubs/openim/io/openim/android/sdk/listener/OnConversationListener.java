// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.ConversationInfo;

import java.util.List;

/** Conversation sync, conversation changes, unread total and peers' input state. */
public interface OnConversationListener {
    default void onSyncServerStart(boolean reinstalled) {}

    default void onSyncServerFinish(boolean reinstalled) {}

    default void onSyncServerFailed(boolean reinstalled) {}

    default void onSyncServerProgress(int progress) {}

    default void onNewConversation(List<ConversationInfo> conversationList) {}

    default void onConversationChanged(List<ConversationInfo> conversationList) {}

    default void onTotalUnreadMessageCountChanged(int totalUnreadCount) {}

    /** A user in the conversation started (focus) or stopped typing. */
    default void onInputStateChanged(String conversationID, String userID, boolean focus) {}
}
