// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** An upload request: the local file and the name to store it under. */
public class PutArgs {
    public String filePath;
    public String name;
    public String contentType;

    public PutArgs(String filePath) {
        this.filePath = filePath;
    }
}
