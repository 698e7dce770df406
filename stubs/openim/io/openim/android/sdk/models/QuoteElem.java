// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk.models;

/** Quote content (114): the reply text and the quoted message. */
public class QuoteElem {
    public String text;
    public Message quoteMessage;
}
