// Stand-in for the product's chat account API (register, login, user search) that data.ChatApi calls.
package com.taltetro.stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static com.taltetro.stubserver.Store.obj;

/**
 * The {@code /chat/...} routes, POST JSON:
 * {@code /chat/account/register {phoneNumber,password,nickname}} and
 * {@code /chat/account/login {phoneNumber,password}} answer {@code {userID,imToken,chatToken}};
 * {@code /chat/user/search {keyword}} (header {@code token: chatToken}) answers {@code {users:[{userID,nickname,faceURL}]}}.
 */
final class ChatRoutes {
    private final StubServer server;
    private final Store store;

    ChatRoutes(StubServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.route("/chat/", r -> {
            switch (r.path) {
                case "/chat/account/register": {
                    String phone = r.str("phoneNumber").trim(), pw = r.str("password"), nick = r.str("nickname").trim();
                    if (phone.isEmpty() || pw.isEmpty()) throw new StubServer.Fail(1003, "Phone number and password are required");
                    synchronized (store) {
                        if (store.userByPhone(phone) != null) throw new StubServer.Fail(1101, "This phone number is already registered");
                        return tokens(store.createUser(null, phone, pw, nick.isEmpty() ? phone : nick, ""));
                    }
                }
                case "/chat/account/login": {
                    Store.User u = store.userByPhone(r.str("phoneNumber").trim());
                    if (u == null || !u.password.equals(r.str("password"))) throw new StubServer.Fail(1102, "Wrong phone number or password");
                    return tokens(u);
                }
                case "/chat/user/search": {
                    r.chatUser();
                    List<JSONObject> out = new ArrayList<>();
                    for (Store.User u : store.searchUsers(r.str("keyword"))) {
                        out.add(obj("userID", u.userID, "nickname", u.nickname, "faceURL", u.faceURL));
                    }
                    return obj("users", out);
                }
                default: throw new StubServer.Fail(404, "no route " + r.path);
            }
        });
    }

    private JSONObject tokens(Store.User u) {
        String[] t = store.issueTokens(u.userID);
        return obj("userID", u.userID, "imToken", t[0], "chatToken", t[1]);
    }
}
