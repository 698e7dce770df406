// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

import java.util.List;

/** The hits of one conversation. */
public class SearchResultItem {
    public String conversationID;
    public int messageCount;
    public String showName;
    public String faceURL;
    public List<Message> messageList;
}
