// Stand-in for the OpenIM server API that the SDK stand-in (stubs/openim) calls: users, friends,
// blacklist, groups, conversations, messages, search, uploads, online status and the event queue.
package com.taltetro.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.taltetro.stubserver.Store.arr;
import static com.taltetro.stubserver.Store.obj;
import static com.taltetro.stubserver.Store.put;

/** The {@code /api/...} routes (POST JSON, header {@code token: imToken}) and {@code GET /files/...}. */
final class ImRoutes {
    private final StubServer server;
    private final Store store;

    ImRoutes(StubServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.route("/api/", this::handle);
        server.route("/files/", r -> {
            String key = r.path.substring("/files/".length());
            byte[] b = store.file(key);
            if (b == null) return new StubServer.Raw(404, "text/plain", "not found".getBytes());
            return new StubServer.Raw(200, store.fileType(key), b);
        });
    }

    private Object handle(StubServer.Request r) throws Exception {
        String p = r.path.substring("/api".length());
        JSONObject b = r.json();
        // Debug endpoints for tests: no token needed.
        if (p.equals("/debug/kick")) { store.kick(r.str("userID")); return null; }
        if (p.equals("/debug/expire")) { store.expireTokens(r.str("userID")); return null; }
        // The session ID alone authorizes the long poll, so a kicked or expired session still gets its last event.
        if (p.equals("/events/poll")) return store.poll(r.str("sessionID"), Math.min(b.optLong("timeout", 20000), 25000));
        String me = r.imUser();
        synchronized (store) {
            switch (p) {
                // ---- session, self, files
                case "/user/login":
                    if (!me.equals(r.str("userID"))) throw new StubServer.Fail(1501, "token does not match userID");
                    return obj("sessionID", store.openSession(me));
                case "/user/logout": store.closeSession(r.str("sessionID")); return null;
                case "/user/fcm": store.user(me).fcmToken = r.str("fcmToken"); return null;
                case "/user/self": return store.user(me).toJson();
                case "/user/set":
                    store.setProfile(me, b.has("nickname") ? b.optString("nickname") : null,
                            b.has("faceURL") ? b.optString("faceURL") : null);
                    if (b.has("ex")) store.user(me).ex = b.optString("ex");
                    return null;
                case "/upload": return obj("url", store.putFile(r.str("name"), r.header("Content-Type"), r.body));
                // ---- online status
                case "/user/status/subscribe": store.subscribe(me, strings(b, "userIDs"), true); return statuses(b);
                case "/user/status/unsubscribe": store.subscribe(me, strings(b, "userIDs"), false); return null;
                case "/user/status/get": return statuses(b);
                // ---- friends and blacklist
                case "/friend/list": return users(store.friendsOf(me));
                case "/friend/applications": return store.applicationsTo(me);
                case "/friend/add": store.applyFriend(me, r.str("userID"), r.str("reqMsg")); return null;
                case "/friend/accept": store.handleApplication(me, r.str("userID"), true, r.str("handleMsg")); return null;
                case "/friend/refuse": store.handleApplication(me, r.str("userID"), false, r.str("handleMsg")); return null;
                case "/black/add": store.setBlocked(me, r.str("userID"), true); return null;
                case "/black/remove": store.setBlocked(me, r.str("userID"), false); return null;
                case "/black/list": return users(store.blacklistOf(me));
                // ---- groups
                case "/group/info": {
                    List<JSONObject> out = new ArrayList<>();
                    for (String g : strings(b, "groupIDs")) if (store.group(g) != null) out.add(store.groupJson(store.group(g)));
                    return out;
                }
                case "/group/members": {
                    List<Store.Member> all = store.members(r.str("groupID"));
                    List<JSONObject> out = new ArrayList<>();
                    int from = Math.min(b.optInt("offset"), all.size()), to = Math.min(from + b.optInt("count", 500), all.size());
                    for (Store.Member m : all.subList(from, to)) out.add(store.memberJson(m));
                    return out;
                }
                case "/group/create": {
                    JSONObject info = b.optJSONObject("groupInfo");
                    if (info == null) info = new JSONObject();
                    String owner = b.optString("ownerUserID", me).isEmpty() ? me : b.optString("ownerUserID", me);
                    Store.Group g = store.createGroup(owner, info.optString("groupName"), strings(b, "memberUserIDs"),
                            strings(b, "adminUserIDs"), info.optInt("groupType", 2));
                    if (!info.optString("faceURL").isEmpty()) g.faceURL = info.optString("faceURL");
                    if (!info.optString("notification").isEmpty()) g.notification = info.optString("notification");
                    if (!info.optString("introduction").isEmpty()) g.introduction = info.optString("introduction");
                    if (!info.optString("ex").isEmpty()) g.ex = info.optString("ex");
                    return store.groupJson(g);
                }
                case "/group/set": {
                    Store.Group g = memberGroup(me, r.str("groupID"));
                    if (b.has("groupName")) g.groupName = b.optString("groupName");
                    if (b.has("notification")) g.notification = b.optString("notification");
                    if (b.has("introduction")) g.introduction = b.optString("introduction");
                    if (b.has("faceURL")) g.faceURL = b.optString("faceURL");
                    if (b.has("ex")) g.ex = b.optString("ex");
                    for (String u : g.members.keySet()) {
                        Store.Conv c = store.conv(u, Store.groupConversationID(g.groupID), false);
                        if (c != null) store.convChanged(u, c);
                    }
                    return null;
                }
                case "/group/invite": {
                    Store.Group g = memberGroup(me, r.str("groupID"));
                    for (String u : strings(b, "userIDs")) store.addMember(g.groupID, u, 20, me);
                    return null;
                }
                case "/group/kick": {
                    Store.Group g = adminGroup(me, r.str("groupID"));
                    for (String u : strings(b, "userIDs")) {
                        if (!u.equals(g.ownerUserID)) store.removeMember(g.groupID, u);
                    }
                    return null;
                }
                case "/group/mute": {
                    Store.Group g = adminGroup(me, r.str("groupID"));
                    Store.Member m = g.members.get(r.str("userID"));
                    if (m == null) throw new StubServer.Fail(1202, "not a group member");
                    long secs = b.optLong("seconds");
                    // In this stub, muting only stores the end time and sends no event to anyone,
                    // unlike the OpenIM server, which sends the group a member-muted notification.
                    m.muteEndTime = secs <= 0 ? 0 : System.currentTimeMillis() + secs * 1000;
                    return null;
                }
                case "/group/member/set": {
                    Store.Group g = adminGroup(me, r.str("groupID"));
                    Store.Member m = g.members.get(r.str("userID"));
                    if (m == null) throw new StubServer.Fail(1202, "not a group member");
                    if (b.has("roleLevel")) {
                        if (!me.equals(g.ownerUserID)) throw new StubServer.Fail(1204, "only the owner can set roles");
                        if (b.optInt("roleLevel") == 100) transfer(g, m.userID);
                        else if (!m.userID.equals(g.ownerUserID)) m.roleLevel = b.optInt("roleLevel");
                    }
                    return null;
                }
                case "/group/transfer": {
                    Store.Group g = memberGroup(me, r.str("groupID"));
                    if (!me.equals(g.ownerUserID)) throw new StubServer.Fail(1204, "only the owner can transfer");
                    if (!g.members.containsKey(r.str("newOwnerUserID"))) throw new StubServer.Fail(1202, "not a group member");
                    transfer(g, r.str("newOwnerUserID"));
                    return null;
                }
                case "/group/dismiss": {
                    Store.Group g = memberGroup(me, r.str("groupID"));
                    if (!me.equals(g.ownerUserID)) throw new StubServer.Fail(1204, "only the owner can dismiss");
                    // In this stub, dismissing only marks the group with status 2 and sends no
                    // event to the members, unlike the OpenIM server, which notifies the group
                    // that it was dismissed.
                    g.status = 2;
                    return null;
                }
                case "/group/quit": {
                    Store.Group g = memberGroup(me, r.str("groupID"));
                    if (me.equals(g.ownerUserID)) throw new StubServer.Fail(1204, "the owner cannot quit; transfer or dismiss");
                    // In this stub, quitting removes the member silently, unlike the OpenIM
                    // server, which sends the group a member-quit notification.
                    store.removeMember(g.groupID, me);
                    return null;
                }
                case "/group/join": {
                    // Only needVerification 2 lets anyone in; otherwise the join files an application for the admins.
                    Store.Group g = store.group(r.str("groupID"));
                    if (g != null && g.status == 0 && g.needVerification != 2) {
                        store.groupApplications.add(obj("groupID", g.groupID, "fromUserID", me, "reqMsg", r.str("reqMsg"), "handleResult", 0));
                        return null;
                    }
                    store.addMember(r.str("groupID"), me, 20, "").joinSource = b.optInt("joinSource", 3);
                    return null;
                }
                // ---- conversations
                case "/conversation/list": {
                    List<Store.Conv> all = store.convList(me);
                    List<JSONObject> out = new ArrayList<>();
                    int from = (int) Math.min(b.optLong("offset"), all.size());
                    int to = (int) Math.min(from + b.optLong("count", 100), all.size());
                    for (Store.Conv c : all.subList(from, to)) out.add(store.convJson(me, c));
                    return out;
                }
                case "/conversation/one": {
                    String src = r.str("sourceID");
                    String id = b.optInt("sessionType") == 1 ? Store.singleConversationID(me, src) : Store.groupConversationID(src);
                    if (b.optInt("sessionType") != 1 && store.group(src) == null) throw new StubServer.Fail(1201, "group not found");
                    if (b.optInt("sessionType") == 1 && store.user(src) == null) throw new StubServer.Fail(1001, "user not found");
                    return store.convJson(me, store.conv(me, id, true));
                }
                case "/conversation/set": {
                    Store.Conv c = myConv(me, r.str("conversationID"));
                    if (b.has("isPinned")) c.isPinned = b.optBoolean("isPinned");
                    if (b.has("recvMsgOpt")) c.recvMsgOpt = b.optInt("recvMsgOpt");
                    store.convChanged(me, c);
                    return null;
                }
                case "/conversation/draft": {
                    Store.Conv c = myConv(me, r.str("conversationID"));
                    c.draftText = r.str("draftText");
                    c.draftTextTime = c.draftText.isEmpty() ? 0 : System.currentTimeMillis();
                    store.convChanged(me, c);
                    return null;
                }
                case "/conversation/delete": {
                    String id = r.str("conversationID");
                    List<String> ids = new ArrayList<>();
                    for (JSONObject m : store.messages(id)) ids.add(m.optString("clientMsgID"));
                    store.hide(me, ids);
                    store.deleteConv(me, id);
                    return null;
                }
                case "/conversation/input": {
                    String id = r.str("conversationID");
                    JSONObject ev = obj("conversationID", id, "userID", me, "focus", b.optBoolean("focus"));
                    for (String u : store.participants(id)) if (!u.equals(me)) store.pushEvent(u, "inputState", ev);
                    return null;
                }
                // ---- messages
                case "/msg/send": {
                    JSONObject m = b.optJSONObject("message");
                    if (m == null) throw new StubServer.Fail(1003, "no message");
                    if (b.optJSONObject("offlinePushInfo") != null) put(m, "offlinePushInfo", b.optJSONObject("offlinePushInfo"));
                    return store.sendMessage(me, r.str("recvID"), r.str("groupID"), m);
                }
                case "/msg/history": {
                    List<JSONObject> all = store.visibleMessages(me, r.str("conversationID"));
                    int end = all.size();
                    String start = r.str("startClientMsgID");
                    if (!start.isEmpty()) {
                        for (int i = 0; i < all.size(); i++) if (all.get(i).optString("clientMsgID").equals(start)) end = i;
                    }
                    int from = Math.max(0, end - b.optInt("count", 50));
                    return obj("messageList", arr(all.subList(from, end)), "isEnd", from == 0,
                            "lastMinSeq", from < end ? all.get(from).optLong("seq") : 0);
                }
                case "/msg/read": return markRead(me, r.str("conversationID"));
                case "/msg/revoke": {
                    String id = r.str("conversationID");
                    JSONObject m = store.message(id, r.str("clientMsgID"));
                    if (m == null) throw new StubServer.Fail(1401, "message not found");
                    Store.Member mem = id.startsWith("sg_") ? store.member(id.substring(3), me) : null;
                    if (!m.optString("sendID").equals(me) && (mem == null || mem.roleLevel < 60)) {
                        throw new StubServer.Fail(1402, "no permission to revoke");
                    }
                    JSONObject info = obj("revokerID", me, "revokerNickname", store.user(me).nickname,
                            "clientMsgID", m.optString("clientMsgID"), "revokeTime", System.currentTimeMillis(),
                            "sourceMessageSendTime", m.optLong("sendTime"), "sourceMessageSendID", m.optString("sendID"),
                            "sourceMessageSenderNickname", m.optString("senderNickname"),
                            "sessionType", m.optInt("sessionType"), "seq", m.optLong("seq"));
                    // The stored message becomes a revoke notification (2101) carrying the revoke details.
                    put(m, "contentType", 2101);
                    put(m, "notificationElem", obj("detail", info.toString()));
                    for (String k : new String[]{"textElem", "pictureElem", "soundElem", "videoElem", "fileElem", "customElem", "quoteElem"}) m.remove(k);
                    for (String u : store.participants(id)) {
                        if (!u.equals(me)) store.pushEvent(u, "revoked", info);
                        Store.Conv c = store.conv(u, id, false);
                        if (c != null) store.convChanged(u, c);
                    }
                    return null;
                }
                case "/msg/delete": {
                    store.hide(me, Collections.singletonList(r.str("clientMsgID")));
                    Store.Conv c = store.conv(me, r.str("conversationID"), false);
                    if (c != null) store.convChanged(me, c);
                    return null;
                }
                case "/msg/search": return search(me, b);
                default: throw new StubServer.Fail(404, "no route " + r.path);
            }
        }
    }

    /** Clears the user's unread count; in one-to-one chats the peer's messages become read and the peer gets a read receipt. */
    private Object markRead(String me, String convID) {
        Store.Conv c = myConv(me, convID);
        c.unreadCount = 0;
        if (c.conversationType == 1) {
            List<String> ids = new ArrayList<>();
            for (JSONObject m : store.messages(convID)) {
                if (m.optString("recvID").equals(me) && !m.optBoolean("isRead")) {
                    put(m, "isRead", true);
                    ids.add(m.optString("clientMsgID"));
                }
            }
            if (!ids.isEmpty()) {
                store.pushEvent(c.userID, "readReceipt", arr(Collections.singletonList(obj("userID", me,
                        "msgIDList", arr(ids), "readTime", System.currentTimeMillis(), "sessionType", 1))));
            }
        }
        store.convChanged(me, c);
        return null;
    }

    /** Message search across one or all of the user's conversations, grouped per conversation. */
    private Object search(String me, JSONObject b) {
        List<String> convIDs = new ArrayList<>();
        if (!b.optString("conversationID").isEmpty()) convIDs.add(b.optString("conversationID"));
        else for (Store.Conv c : store.convList(me)) convIDs.add(c.conversationID);
        List<String> keys = strings(b, "keywordList"), senders = strings(b, "senderUserIDList");
        List<Integer> types = new ArrayList<>();
        JSONArray ta = b.optJSONArray("messageTypeList");
        for (int i = 0; ta != null && i < ta.length(); i++) types.add(ta.optInt(i));
        long pos = b.optLong("searchTimePosition") * 1000, period = b.optLong("searchTimePeriod") * 1000;
        int page = Math.max(1, b.optInt("pageIndex", 1)), count = b.optInt("count", 50);
        List<JSONObject> items = new ArrayList<>();
        int total = 0;
        for (String id : convIDs) {
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject m : store.visibleMessages(me, id)) {
                long t = m.optLong("sendTime");
                if (pos > 0 && (t > pos || (period > 0 && t < pos - period))) continue;
                if (!types.isEmpty() && !types.contains(m.optInt("contentType"))) continue;
                if (!senders.isEmpty() && !senders.contains(m.optString("sendID"))) continue;
                if (!keys.isEmpty() && !matches(m, keys)) continue;
                hits.add(m);
            }
            if (hits.isEmpty()) continue;
            total += hits.size();
            int from = Math.min((page - 1) * count, hits.size()), to = Math.min(from + count, hits.size());
            Store.Conv c = store.conv(me, id, false);
            JSONObject cj = c == null ? new JSONObject() : store.convJson(me, c);
            items.add(obj("conversationID", id, "messageCount", hits.size(), "showName", cj.optString("showName"),
                    "faceURL", cj.optString("faceURL"), "messageList", arr(hits.subList(from, to))));
        }
        return obj("totalCount", total, "searchResultItems", arr(items));
    }

    private static boolean matches(JSONObject m, List<String> keys) {
        String text = "";
        if (m.optJSONObject("textElem") != null) text += m.optJSONObject("textElem").optString("content");
        if (m.optJSONObject("quoteElem") != null) text += m.optJSONObject("quoteElem").optString("text");
        if (m.optJSONObject("fileElem") != null) text += m.optJSONObject("fileElem").optString("fileName");
        for (String k : keys) if (text.toLowerCase().contains(k.toLowerCase())) return true;
        return false;
    }

    private void transfer(Store.Group g, String newOwner) {
        g.members.get(g.ownerUserID).roleLevel = 20;
        g.members.get(newOwner).roleLevel = 100;
        g.ownerUserID = newOwner;
    }

    private Store.Group memberGroup(String me, String groupID) {
        Store.Group g = store.group(groupID);
        if (g == null || g.status != 0) throw new StubServer.Fail(1201, "group not found or dismissed");
        if (!g.members.containsKey(me)) throw new StubServer.Fail(1202, "not a group member");
        return g;
    }

    private Store.Group adminGroup(String me, String groupID) {
        Store.Group g = memberGroup(me, groupID);
        if (g.members.get(me).roleLevel < 60) throw new StubServer.Fail(1204, "owner or admin only");
        return g;
    }

    private Store.Conv myConv(String me, String convID) {
        Store.Conv c = store.conv(me, convID, true);
        if (c == null) throw new StubServer.Fail(1401, "conversation not found");
        return c;
    }

    private List<JSONObject> users(Iterable<String> ids) {
        List<JSONObject> out = new ArrayList<>();
        for (String id : ids) if (store.user(id) != null) out.add(store.user(id).toJson());
        return out;
    }

    private List<JSONObject> statuses(JSONObject b) {
        List<JSONObject> out = new ArrayList<>();
        for (String id : strings(b, "userIDs")) out.add(store.statusJson(id));
        return out;
    }

    static List<String> strings(JSONObject b, String k) {
        List<String> out = new ArrayList<>();
        JSONArray a = b.optJSONArray(k);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}
