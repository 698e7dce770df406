// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

import java.util.List;

/** A page of history, oldest first. */
public class AdvancedMessage {
    public List<Message> messageList;
    public boolean isEnd;
    public long lastMinSeq;
}
