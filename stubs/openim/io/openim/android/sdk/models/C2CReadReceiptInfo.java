// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

import java.util.List;

/** The peer read these messages of a one-to-one chat. */
public class C2CReadReceiptInfo {
    public String userID;
    public List<String> msgIDList;
    public long readTime;
    public int sessionType;
}
