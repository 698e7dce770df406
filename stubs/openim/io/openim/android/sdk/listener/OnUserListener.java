// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.UserInfo;
import io.openim.android.sdk.models.UsersOnlineStatus;

/** Online status of subscribed users and profile changes. */
public interface OnUserListener {
    default void onUserStatusChanged(UsersOnlineStatus users) {}

    default void onSelfInfoUpdated(UserInfo userInfo) {}

    default void onUserInfoChanged(UserInfo userInfo) {}
}
