// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk;

import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnFriendshipListener;
import io.openim.android.sdk.models.FriendApplicationInfo;
import io.openim.android.sdk.models.UserInfo;

import java.util.List;

/** Friends, friend applications and the blacklist. */
public class FriendshipManager {
    OnFriendshipListener listener = new OnFriendshipListener() {};

    FriendshipManager() {}

    public void setOnFriendshipListener(OnFriendshipListener l) {
        listener = l;
    }

    public void getFriendList(OnBase<List<UserInfo>> base) {
        Api.run(base, () -> Api.list(UserInfo.class, "/friend/list"));
    }

    /** Applications this user received (all, handled ones included). */
    public void getRecvFriendApplicationList(OnBase<List<FriendApplicationInfo>> base) {
        Api.run(base, () -> Api.list(FriendApplicationInfo.class, "/friend/applications"));
    }

    public void addFriend(OnBase<String> base, String userID, String reqMessage) {
        Api.run(base, () -> Api.ok("/friend/add", "userID", userID, "reqMsg", reqMessage));
    }

    public void acceptFriendApplication(OnBase<String> base, String userID, String handleMsg) {
        Api.run(base, () -> Api.ok("/friend/accept", "userID", userID, "handleMsg", handleMsg));
    }

    public void refuseFriendApplication(OnBase<String> base, String userID, String handleMsg) {
        Api.run(base, () -> Api.ok("/friend/refuse", "userID", userID, "handleMsg", handleMsg));
    }

    public void addBlacklist(OnBase<String> base, String userID) {
        Api.run(base, () -> Api.ok("/black/add", "userID", userID));
    }

    public void removeBlacklist(OnBase<String> base, String userID) {
        Api.run(base, () -> Api.ok("/black/remove", "userID", userID));
    }

    public void getBlacklist(OnBase<List<UserInfo>> base) {
        Api.run(base, () -> Api.list(UserInfo.class, "/black/list"));
    }
}
