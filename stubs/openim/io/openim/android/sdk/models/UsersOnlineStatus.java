// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

import java.util.List;

/** Online status: status 1 online, 0 offline. */
public class UsersOnlineStatus {
    public String userID;
    public int status;
    public List<Integer> platformIDs;
}
