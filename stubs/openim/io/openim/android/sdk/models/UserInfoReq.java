// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** Own profile fields to change; null fields stay as they are. */
public class UserInfoReq {
    public String nickname;
    public String faceURL;
    public String ex;
}
