// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** A revoked message. */
public class RevokedInfo {
    public String revokerID;
    public String revokerNickname;
    public String clientMsgID;
    public long revokeTime;
    public long sourceMessageSendTime;
    public String sourceMessageSendID;
    public String sourceMessageSenderNickname;
    public int sessionType;
    public long seq;
    public String ex;
}
