// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** A conversation. conversationType: 1 single, 3 group; recvMsgOpt: 0 normal, 2 muted; latestMsg is a Message JSON text. */
public class ConversationInfo {
    public String conversationID;
    public int conversationType;
    public String userID;
    public String groupID;
    public String showName;
    public String faceURL;
    public int recvMsgOpt;
    public int unreadCount;
    public int groupAtType;
    public String latestMsg;
    public long latestMsgSendTime;
    public String draftText;
    public long draftTextTime;
    public boolean isPinned;
    public String ex;
}
