// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.FriendApplicationInfo;
import io.openim.android.sdk.models.UserInfo;

import java.util.List;

/** Friend, friend-application and blacklist changes. */
public interface OnFriendshipListener {
    default void onFriendAdded(UserInfo userInfo) {}

    default void onFriendInfoChanged(UserInfo userInfo) {}

    default void onFriendApplicationListAdded(List<FriendApplicationInfo> list) {}

    default void onFriendDeleted(String userID) {}

    default void onFriendApplicationAccepted(String userID) {}

    default void onFriendApplicationRejected(FriendApplicationInfo receiveFriendApplication) {}

    default void onBlackListAdded(List<UserInfo> users) {}

    default void onBlackListDeleted(String userID) {}
}
