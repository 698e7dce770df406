// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** SDK setup: the IM API address (the stub server's /api), the socket address and the data directory. */
public class InitConfig {
    public String apiAddr;
    public String wsAddr;
    public String dataDir;
    public boolean isLogStandardOutput = true;

    public InitConfig(String apiAddr, String wsAddr, String dataDir) {
        this.apiAddr = apiAddr;
        this.wsAddr = wsAddr;
        this.dataDir = dataDir;
    }
}
