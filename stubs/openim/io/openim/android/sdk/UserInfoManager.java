// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk;

import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnUserListener;
import io.openim.android.sdk.models.UserInfo;
import io.openim.android.sdk.models.UserInfoReq;
import io.openim.android.sdk.models.UsersOnlineStatus;

import java.util.List;

/** Own profile and other users' online status. */
public class UserInfoManager {
    OnUserListener listener = new OnUserListener() {};

    UserInfoManager() {}

    public void setOnUserListener(OnUserListener l) {
        listener = l;
    }

    public void getSelfUserInfo(OnBase<UserInfo> base) {
        Api.run(base, () -> Api.one(UserInfo.class, "/user/self"));
    }

    public void setSelfInfo(OnBase<String> base, UserInfoReq req) {
        Api.run(base, () -> Api.ok("/user/set", "nickname", req.nickname, "faceURL", req.faceURL, "ex", req.ex));
    }

    /** Follows the users' online status (changes come to onUserStatusChanged) and answers their current status. */
    public void subscribeUsersOnlineStatus(OnBase<List<UsersOnlineStatus>> base, List<String> userIDs) {
        Api.run(base, () -> Api.list(UsersOnlineStatus.class, "/user/status/subscribe", "userIDs", userIDs));
    }

    public void unsubscribeOnlineUsersStatus(OnBase<String> base, List<String> userIDs) {
        Api.run(base, () -> Api.ok("/user/status/unsubscribe", "userIDs", userIDs));
    }

    public void getUserStatus(OnBase<List<UsersOnlineStatus>> base, List<String> userIDs) {
        Api.run(base, () -> Api.list(UsersOnlineStatus.class, "/user/status/get", "userIDs", userIDs));
    }
}
