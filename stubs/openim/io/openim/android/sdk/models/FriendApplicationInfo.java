// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** A friend application. handleResult: 0 pending, 1 accepted, -1 refused. */
public class FriendApplicationInfo {
    public String fromUserID;
    public String fromNickname;
    public String fromFaceURL;
    public String toUserID;
    public String toNickname;
    public String toFaceURL;
    public int handleResult;
    public String reqMsg;
    public long createTime;
    public String handleMsg;
    public long handleTime;
}
