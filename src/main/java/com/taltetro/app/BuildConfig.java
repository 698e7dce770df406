package com.taltetro.app;

/**
 * Compile-time constants injected by AGP from the Gradle build config.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.taltetro.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "full";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "0.9.11";

    // Server endpoints.
    public static final String CHAT_API   = "https://im.chat-service.example/chat";
    public static final String IM_API     = "https://im.chat-service.example/api";
    public static final String IM_WS      = "wss://im.chat-service.example/msg_gateway";
    public static final String BRIDGE_API = "https://im.chat-service.example/bridge";

    public static final boolean TRUST_SELF_SIGNED = Boolean.parseBoolean("false");
    public static final boolean STORE_BUILD = Boolean.parseBoolean("false");
}
