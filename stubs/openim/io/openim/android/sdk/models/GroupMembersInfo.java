// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** A group member. roleLevel: 100 owner, 60 admin, 20 member; muteEndTime in ms (0 = not muted). */
public class GroupMembersInfo {
    public String groupID;
    public String userID;
    public String nickname;
    public String faceURL;
    public int roleLevel;
    public long joinTime;
    public long muteEndTime;
    public String inviterUserID;
    public int joinSource;
    public String ex;
}
