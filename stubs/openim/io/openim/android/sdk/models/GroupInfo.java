// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** A group (also the request of setGroupInfo/createGroup: null fields stay as they are). status: 0 normal, 2 dismissed. */
public class GroupInfo {
    public String groupID;
    public String groupName;
    public String notification;
    public String introduction;
    public String faceURL;
    public String ownerUserID;
    public String creatorUserID;
    public long createTime;
    public int memberCount;
    public int status;
    public int groupType;
    public int needVerification;
    public String ex;
}
