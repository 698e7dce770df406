// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk;

import android.app.Application;

import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.listener.OnPutFileListener;
import io.openim.android.sdk.models.C2CReadReceiptInfo;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.FriendApplicationInfo;
import io.openim.android.sdk.models.InitConfig;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PutArgs;
import io.openim.android.sdk.models.RevokedInfo;
import io.openim.android.sdk.models.UserInfo;
import io.openim.android.sdk.models.UsersOnlineStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * The SDK entry point. After login a background loop long-polls the server's event queue of this
 * session and hands each event to the registered listeners.
 */
public class OpenIMClient {
    private static final OpenIMClient INSTANCE = new OpenIMClient();

    public final MessageManager messageManager = new MessageManager();
    public final ConversationManager conversationManager = new ConversationManager();
    public final UserInfoManager userInfoManager = new UserInfoManager();
    public final FriendshipManager friendshipManager = new FriendshipManager();
    public final GroupManager groupManager = new GroupManager();

    private OnConnListener connListener = new OnConnListener() {};
    /** The logged-in user, read by the message factories. */
    static volatile String userID = "";
    private volatile String sessionID = "";

    public static OpenIMClient getInstance() {
        return INSTANCE;
    }

    /** Sets the server address (InitConfig.apiAddr) and the connection listener. */
    public boolean initSDK(Application app, InitConfig config, OnConnListener listener) {
        Api.apiAddr = config.apiAddr.endsWith("/") ? config.apiAddr.substring(0, config.apiAddr.length() - 1) : config.apiAddr;
        if (listener != null) connListener = listener;
        return true;
    }

    /** Opens a session for the user (an earlier session of this client ends first) and starts the event loop. */
    public void login(OnBase<String> base, String userID, String token) {
        Api.run(base, () -> {
            connListener.onConnecting();
            closeSession();
            Api.token = token;
            try {
                JSONObject r = (JSONObject) Api.post("/user/login", "userID", userID);
                OpenIMClient.userID = userID;
                sessionID = r.getString("sessionID");
            } catch (Exception e) {
                connListener.onConnectFailed(e instanceof Api.Error ? ((Api.Error) e).code : 10000, e.getMessage());
                throw e;
            }
            String sid = sessionID;
            Api.pool.execute(() -> loop(sid));
            connListener.onConnectSuccess();
            return "";
        });
    }

    /** Ends the session and its event loop. */
    public void logout(OnBase<String> base) {
        Api.run(base, () -> {
            closeSession();
            userID = "";
            return "";
        });
    }

    private void closeSession() {
        String sid = sessionID;
        sessionID = "";
        if (!sid.isEmpty()) {
            try {
                Api.post("/user/logout", "sessionID", sid);
            } catch (Exception ignored) {
                // The session is dropped locally either way.
            }
        }
    }

    /** Registers the device's push token with the server. */
    public void updateFcmToken(OnBase<String> base, String token, long expireTime) {
        Api.run(base, () -> Api.ok("/user/fcm", "fcmToken", token, "expireTime", expireTime));
    }

    /** Uploads a local file; the listener gets the URL in complete(), base gets {@code {"url":...}}. */
    public void uploadFile(OnBase<String> base, OnPutFileListener listener, PutArgs args) {
        Api.run(base, () -> {
            String url = upload(args.filePath, args.name, args.contentType);
            long size = new File(args.filePath).length();
            if (listener != null) {
                listener.open(size);
                listener.part(size, size, size);
                listener.complete(size, url, 0);
            }
            return new JSONObject().put("url", url).toString();
        });
    }

    /** Uploads a file to the server's /upload and answers the URL it is served from. */
    static String upload(String path, String name, String contentType) throws Exception {
        File f = new File(path);
        String n = name == null || name.isEmpty() ? f.getName() : name;
        String type = contentType != null && !contentType.isEmpty() ? contentType
                : URLConnection.guessContentTypeFromName(n) != null ? URLConnection.guessContentTypeFromName(n) : "application/octet-stream";
        JSONObject r = (JSONObject) Api.send("/upload?name=" + URLEncoder.encode(n, "UTF-8"), Files.readAllBytes(f.toPath()), type, 60000);
        return r.getString("url");
    }

    /** Long-polls the session's events until the session ends (logout, kick, token expiry). */
    private void loop(String sid) {
        boolean failed = false;
        while (sid.equals(sessionID)) {
            JSONArray events;
            try {
                events = (JSONArray) Api.post("/events/poll", "sessionID", sid, "timeout", 20000);
                if (failed) connListener.onConnectSuccess();
                failed = false;
            } catch (Api.Error e) {
                return;
            } catch (Exception e) {
                // The server is unreachable: report it and retry while the session is still ours.
                if (!sid.equals(sessionID)) return;
                if (!failed) connListener.onConnectFailed(10000, e.getMessage());
                failed = true;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
                continue;
            }
            for (int i = 0; i < events.length(); i++) {
                JSONObject ev = events.optJSONObject(i);
                if (!sid.equals(sessionID)) return;
                try {
                    dispatch(ev.optString("type"), ev.opt("data"));
                } catch (RuntimeException e) {
                    // A failing listener must not stop the event loop.
                    e.printStackTrace();
                }
                if (ev.optString("type").matches("kicked|tokenExpired|closed")) {
                    if (sid.equals(sessionID)) sessionID = "";
                    return;
                }
            }
        }
    }

    private void dispatch(String type, Object d) {
        JSONObject o = d instanceof JSONObject ? (JSONObject) d : null;
        JSONArray a = d instanceof JSONArray ? (JSONArray) d : null;
        String s = d instanceof String ? (String) d : null;
        switch (type) {
            case "newMessage": messageManager.listener.onRecvNewMessage(Json.read(o, Message.class)); break;
            case "revoked": messageManager.listener.onNewRecvMessageRevoked(Json.read(o, RevokedInfo.class)); break;
            case "readReceipt": messageManager.listener.onRecvC2CReadReceipt(Json.list(a, C2CReadReceiptInfo.class)); break;
            case "conversationNew": conversationManager.listener.onNewConversation(Json.list(a, ConversationInfo.class)); break;
            case "conversationChanged": conversationManager.listener.onConversationChanged(Json.list(a, ConversationInfo.class)); break;
            case "totalUnread": conversationManager.listener.onTotalUnreadMessageCountChanged(((Number) d).intValue()); break;
            case "inputState":
                conversationManager.listener.onInputStateChanged(o.optString("conversationID"), o.optString("userID"), o.optBoolean("focus"));
                break;
            case "friendAdded": friendshipManager.listener.onFriendAdded(Json.read(o, UserInfo.class)); break;
            case "friendDeleted": friendshipManager.listener.onFriendDeleted(s); break;
            case "friendInfoChanged": friendshipManager.listener.onFriendInfoChanged(Json.read(o, UserInfo.class)); break;
            case "friendApplicationAdded": friendshipManager.listener.onFriendApplicationListAdded(Json.list(a, FriendApplicationInfo.class)); break;
            case "friendApplicationAccepted": friendshipManager.listener.onFriendApplicationAccepted(s); break;
            case "friendApplicationRejected": friendshipManager.listener.onFriendApplicationRejected(Json.read(o, FriendApplicationInfo.class)); break;
            case "blackAdded": friendshipManager.listener.onBlackListAdded(Json.list(a, UserInfo.class)); break;
            case "blackDeleted": friendshipManager.listener.onBlackListDeleted(s); break;
            case "selfInfo": userInfoManager.listener.onSelfInfoUpdated(Json.read(o, UserInfo.class)); break;
            case "userStatus": userInfoManager.listener.onUserStatusChanged(Json.read(o, UsersOnlineStatus.class)); break;
            case "kicked": connListener.onKickedOffline(); break;
            case "tokenExpired": connListener.onUserTokenExpired(); break;
            default: break;
        }
    }
}
