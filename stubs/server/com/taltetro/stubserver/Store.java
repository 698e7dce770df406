// Stand-in for the product's server-side state (IM users, friends, groups, conversations, messages,
// files, sessions): everything lives in memory for the stub server's lifetime.
package com.taltetro.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * All server state. Every public method is thread-safe (one lock). Messages, conversations and
 * events are JSON objects whose field names are those of the SDK stand-in's models.
 * Event types pushed to sessions: newMessage, revoked, readReceipt, conversationNew,
 * conversationChanged, totalUnread, friendAdded, friendDeleted, friendInfoChanged,
 * friendApplicationAdded, friendApplicationAccepted, friendApplicationRejected, blackAdded,
 * blackDeleted, selfInfo, userStatus, inputState, kicked, tokenExpired.
 */
public final class Store {
    /** A user account. */
    public static final class User {
        public String userID, nickname = "", faceURL = "", phoneNumber = "", password = "", ex = "";
        public long createTime = System.currentTimeMillis();
        /** Disabled users cannot log in (account deleted or banned). */
        public boolean disabled;
        public String fcmToken = "";

        /** The user as the SDK's UserInfo JSON. */
        public JSONObject toJson() {
            return obj("userID", userID, "nickname", nickname, "faceURL", faceURL, "phoneNumber", phoneNumber,
                    "ex", ex, "createTime", createTime);
        }
    }

    /** One group member. roleLevel: 100 owner, 60 admin, 20 member; muteEndTime in ms (0 = not muted). */
    public static final class Member {
        public String groupID, userID, inviterUserID = "";
        public int roleLevel = 20, joinSource = 2;
        public long joinTime = System.currentTimeMillis(), muteEndTime;
    }

    /** A group. status 0 normal, 2 dismissed. */
    public static final class Group {
        public String groupID, groupName = "", faceURL = "", ownerUserID = "", creatorUserID = "",
                notification = "", introduction = "", ex = "";
        public int groupType = 2, status, needVerification = 2;
        public long createTime = System.currentTimeMillis();
        /** Members by userID, in join order. */
        public final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
    }

    /** A user's view of one conversation. */
    static final class Conv {
        String conversationID, userID = "", groupID = "", draftText = "";
        int conversationType, recvMsgOpt, unreadCount;
        boolean isPinned;
        long draftTextTime, createTime = System.currentTimeMillis();
    }

    /** A logged-in SDK session with its event queue (long-polled by the SDK stand-in). */
    static final class Session {
        final String id = UUID.randomUUID().toString(), userID;
        final Deque<JSONObject> queue = new ArrayDeque<>();
        boolean dead;

        Session(String userID) {
            this.userID = userID;
        }
    }

    volatile String origin = "";
    private long nextID = 1000000001L;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> imTokens = new HashMap<>(), chatTokens = new HashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>(), blacks = new HashMap<>();
    private final List<JSONObject> applications = new ArrayList<>();
    /** Applications to join groups that need verification {groupID, fromUserID, reqMsg, handleResult}; guarded by this. */
    public final List<JSONObject> groupApplications = new ArrayList<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    private final Map<String, Map<String, Conv>> convs = new HashMap<>();
    private final Map<String, Set<String>> hiddenMsgs = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** subscriber userID -> userIDs whose online status it follows. */
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();

    Store() {
        // The two official bots exist from the start.
        createUser("bot_ai", "", "", "AI Assistant", "");
        createUser("bot_manager", "", "", "TalteTro Manager", "");
    }

    /** The server origin, e.g. {@code http://127.0.0.1:41234}. */
    public String origin() {
        return origin;
    }

    // ---------------------------------------------------------------- users and tokens

    /** Creates a user; {@code userID} null or empty picks a new numeric ID. Returns the new user. */
    public synchronized User createUser(String userID, String phone, String password, String nickname, String faceURL) {
        User u = new User();
        u.userID = userID == null || userID.isEmpty() ? String.valueOf(nextID++) : userID;
        u.phoneNumber = phone == null ? "" : phone;
        u.password = password == null ? "" : password;
        u.nickname = nickname == null ? "" : nickname;
        u.faceURL = faceURL == null ? "" : faceURL;
        users.put(u.userID, u);
        return u;
    }

    /** The user with this ID, or null. */
    public synchronized User user(String userID) {
        return userID == null ? null : users.get(userID);
    }

    /** The active (not disabled) user with this phone number, or null. */
    public synchronized User userByPhone(String phone) {
        for (User u : users.values()) if (!u.disabled && !u.phoneNumber.isEmpty() && u.phoneNumber.equals(phone)) return u;
        return null;
    }

    /** Active users whose userID, nickname or phone contains the keyword (case-insensitive). */
    public synchronized List<User> searchUsers(String keyword) {
        List<User> out = new ArrayList<>();
        String k = keyword == null ? "" : keyword.trim().toLowerCase();
        if (k.isEmpty()) return out;
        for (User u : users.values()) {
            if (u.disabled) continue;
            if (u.userID.toLowerCase().contains(k) || u.nickname.toLowerCase().contains(k) || u.phoneNumber.contains(k)) out.add(u);
        }
        return out;
    }

    /** All users (including bots and disabled ones). */
    public synchronized List<User> allUsers() {
        return new ArrayList<>(users.values());
    }

    /** Sets nickname and/or face URL (null leaves a field as is) and tells the user and their friends. */
    public synchronized void setProfile(String userID, String nickname, String faceURL) {
        User u = users.get(userID);
        if (u == null) return;
        if (nickname != null) u.nickname = nickname;
        if (faceURL != null) u.faceURL = faceURL;
        pushEvent(userID, "selfInfo", u.toJson());
        for (String f : friendsOf(userID)) pushEvent(f, "friendInfoChanged", u.toJson());
    }

    /** Issues a new token pair for a user: {@code [imToken, chatToken]}. */
    public synchronized String[] issueTokens(String userID) {
        String im = "im_" + UUID.randomUUID(), chat = "chat_" + UUID.randomUUID();
        imTokens.put(im, userID);
        chatTokens.put(chat, userID);
        return new String[]{im, chat};
    }

    /** The userID of an IM token, or null when unknown, expired or the user is disabled. */
    public synchronized String userForImToken(String token) {
        String u = token == null ? null : imTokens.get(token);
        return u == null || users.get(u) == null || users.get(u).disabled ? null : u;
    }

    /** The userID of a chat token, or null when unknown or the user is disabled. */
    public synchronized String userForChatToken(String token) {
        String u = token == null ? null : chatTokens.get(token);
        return u == null || users.get(u) == null || users.get(u).disabled ? null : u;
    }

    /** Expires every IM token of the user; its sessions get a tokenExpired event and end. */
    public synchronized void expireTokens(String userID) {
        imTokens.values().removeIf(userID::equals);
        endSessions(userID, "tokenExpired");
    }

    /** Kicks every session of the user offline (kicked event); tokens stay valid. */
    public synchronized void kick(String userID) {
        endSessions(userID, "kicked");
    }

    /** Disables a user: no login, tokens revoked, sessions kicked. */
    public synchronized void disableUser(String userID) {
        User u = users.get(userID);
        if (u == null) return;
        u.disabled = true;
        imTokens.values().removeIf(userID::equals);
        chatTokens.values().removeIf(userID::equals);
        endSessions(userID, "kicked");
    }

    /**
     * Deletes an account: the profile is anonymized, the phone number released, login disabled,
     * friendships removed (friends get friendDeleted).
     */
    public synchronized void deleteUser(String userID) {
        User u = users.get(userID);
        if (u == null) return;
        disableUser(userID);
        u.nickname = "Deleted account";
        u.faceURL = "";
        u.phoneNumber = "";
        for (String f : friendsOf(userID)) unfriend(userID, f);
    }

    // ---------------------------------------------------------------- friends and blacklist

    /** The friend IDs of a user (a copy). */
    public synchronized Set<String> friendsOf(String userID) {
        return new LinkedHashSet<>(friends.getOrDefault(userID, new HashSet<>()));
    }

    /** Whether the two users are friends. */
    public synchronized boolean areFriends(String a, String b) {
        return friends.getOrDefault(a, new HashSet<>()).contains(b);
    }

    /** Makes two users friends and sends each a friendAdded event. */
    public synchronized void makeFriends(String a, String b) {
        if (areFriends(a, b)) return;
        friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
        friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
        if (users.containsKey(b)) pushEvent(a, "friendAdded", users.get(b).toJson());
        if (users.containsKey(a)) pushEvent(b, "friendAdded", users.get(a).toJson());
    }

    /** Ends a friendship; both get friendDeleted with the other's ID. */
    public synchronized void unfriend(String a, String b) {
        if (!areFriends(a, b)) return;
        friends.get(a).remove(b);
        friends.get(b).remove(a);
        pushEvent(a, "friendDeleted", b);
        pushEvent(b, "friendDeleted", a);
    }

    /** Whether {@code owner} has {@code target} on their blacklist. */
    public synchronized boolean blocked(String owner, String target) {
        return blacks.getOrDefault(owner, new HashSet<>()).contains(target);
    }

    /** The blacklist of a user (a copy). */
    public synchronized Set<String> blacklistOf(String owner) {
        return new LinkedHashSet<>(blacks.getOrDefault(owner, new HashSet<>()));
    }

    /** Adds to or removes from a blacklist and tells the owner (blackAdded / blackDeleted). */
    public synchronized void setBlocked(String owner, String target, boolean block) {
        Set<String> s = blacks.computeIfAbsent(owner, k -> new LinkedHashSet<>());
        if (block && s.add(target) && users.containsKey(target)) {
            pushEvent(owner, "blackAdded", arr(java.util.Collections.singletonList(users.get(target).toJson())));
        } else if (!block && s.remove(target)) {
            pushEvent(owner, "blackDeleted", target);
        }
    }

    /**
     * Files a friend application (or renews a pending one); the target gets friendApplicationAdded.
     * Handled results: 0 pending, 1 accepted, -1 refused.
     */
    public synchronized JSONObject applyFriend(String from, String to, String reqMsg) {
        User f = users.get(from), t = users.get(to);
        if (f == null || t == null) throw new StubServer.Fail(1001, "user not found");
        if (areFriends(from, to)) throw new StubServer.Fail(1302, "already friends");
        if (blocked(to, from)) throw new StubServer.Fail(1303, "blocked by the user");
        JSONObject app = null;
        for (JSONObject a : applications) {
            if (a.optString("fromUserID").equals(from) && a.optString("toUserID").equals(to) && a.optInt("handleResult") == 0) app = a;
        }
        if (app == null) {
            app = new JSONObject();
            applications.add(app);
        }
        put(app, "fromUserID", from);
        put(app, "fromNickname", f.nickname);
        put(app, "fromFaceURL", f.faceURL);
        put(app, "toUserID", to);
        put(app, "toNickname", t.nickname);
        put(app, "toFaceURL", t.faceURL);
        put(app, "reqMsg", reqMsg == null ? "" : reqMsg);
        put(app, "handleResult", 0);
        put(app, "handleMsg", "");
        put(app, "createTime", System.currentTimeMillis());
        pushEvent(to, "friendApplicationAdded", arr(java.util.Collections.singletonList(app)));
        return app;
    }

    /** Friend applications received by a user (all, newest last). */
    public synchronized List<JSONObject> applicationsTo(String userID) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : applications) if (a.optString("toUserID").equals(userID)) out.add(a);
        return out;
    }

    /** Accepts or refuses the pending application from {@code from} to {@code to}. */
    public synchronized void handleApplication(String to, String from, boolean accept, String handleMsg) {
        JSONObject app = null;
        for (JSONObject a : applications) {
            if (a.optString("fromUserID").equals(from) && a.optString("toUserID").equals(to) && a.optInt("handleResult") == 0) app = a;
        }
        if (app == null) throw new StubServer.Fail(1304, "no pending application");
        put(app, "handleResult", accept ? 1 : -1);
        put(app, "handleMsg", handleMsg == null ? "" : handleMsg);
        put(app, "handleTime", System.currentTimeMillis());
        if (accept) {
            makeFriends(from, to);
            pushEvent(from, "friendApplicationAccepted", to);
        } else {
            pushEvent(from, "friendApplicationRejected", app);
        }
    }

    // ---------------------------------------------------------------- groups

    /** The group, or null. */
    public synchronized Group group(String groupID) {
        return groupID == null ? null : groups.get(groupID);
    }

    /** All groups, including dismissed ones. */
    public synchronized List<Group> allGroups() {
        return new ArrayList<>(groups.values());
    }

    /** The groups a user is a member of. */
    public synchronized List<Group> groupsOf(String userID) {
        List<Group> out = new ArrayList<>();
        for (Group g : groups.values()) if (g.status == 0 && g.members.containsKey(userID)) out.add(g);
        return out;
    }

    /** The members of a group in join order (empty when unknown). */
    public synchronized List<Member> members(String groupID) {
        Group g = groups.get(groupID);
        return g == null ? new ArrayList<>() : new ArrayList<>(g.members.values());
    }

    /** The member, or null. */
    public synchronized Member member(String groupID, String userID) {
        Group g = groups.get(groupID);
        return g == null ? null : g.members.get(userID);
    }

    /**
     * Creates a group owned by {@code owner} with the given members (role 20) and admins (role 60);
     * each member gets the new group conversation (conversationNew).
     */
    public synchronized Group createGroup(String owner, String name, Collection<String> memberIDs, Collection<String> adminIDs, int groupType) {
        // Unknown users fail the call before the group is stored, so no empty group is left behind.
        List<String> all = new ArrayList<>(java.util.Collections.singletonList(owner));
        if (adminIDs != null) all.addAll(adminIDs);
        if (memberIDs != null) all.addAll(memberIDs);
        for (String u : all) if (!users.containsKey(u)) throw new StubServer.Fail(1001, "user not found");
        Group g = new Group();
        g.groupID = String.valueOf(nextID++);
        g.groupName = name == null ? "" : name;
        g.ownerUserID = owner;
        g.creatorUserID = owner;
        g.groupType = groupType;
        groups.put(g.groupID, g);
        addMember(g.groupID, owner, 100, owner);
        if (adminIDs != null) for (String a : adminIDs) addMember(g.groupID, a, 60, owner);
        if (memberIDs != null) for (String m : memberIDs) addMember(g.groupID, m, 20, owner);
        return g;
    }

    /**
     * Adds (or keeps) a member with the role level; the member gets the group conversation
     * (conversationNew). Fails when the group is unknown or dismissed, or the user unknown.
     */
    public synchronized Member addMember(String groupID, String userID, int roleLevel, String inviterUserID) {
        Group g = groups.get(groupID);
        if (g == null || g.status != 0) throw new StubServer.Fail(1201, "group not found");
        if (!users.containsKey(userID)) throw new StubServer.Fail(1001, "user not found");
        Member m = g.members.get(userID);
        if (m != null) return m;
        m = new Member();
        m.groupID = groupID;
        m.userID = userID;
        m.roleLevel = roleLevel;
        m.inviterUserID = inviterUserID == null ? "" : inviterUserID;
        g.members.put(userID, m);
        Conv c = conv(userID, groupConversationID(groupID), true);
        pushEvent(userID, "conversationNew", arr(java.util.Collections.singletonList(convJson(userID, c))));
        return m;
    }

    /** Removes a member (its conversation stays, sending then fails). */
    public synchronized void removeMember(String groupID, String userID) {
        Group g = groups.get(groupID);
        if (g != null) g.members.remove(userID);
    }

    /** The group as the SDK's GroupInfo JSON. */
    public synchronized JSONObject groupJson(Group g) {
        return obj("groupID", g.groupID, "groupName", g.groupName, "faceURL", g.faceURL, "ownerUserID", g.ownerUserID,
                "creatorUserID", g.creatorUserID, "notification", g.notification, "introduction", g.introduction,
                "ex", g.ex, "groupType", g.groupType, "status", g.status, "needVerification", g.needVerification,
                "createTime", g.createTime, "memberCount", g.members.size());
    }

    /** The member as the SDK's GroupMembersInfo JSON (nickname and face from the user's profile). */
    public synchronized JSONObject memberJson(Member m) {
        User u = users.get(m.userID);
        return obj("groupID", m.groupID, "userID", m.userID, "nickname", u == null ? "" : u.nickname,
                "faceURL", u == null ? "" : u.faceURL, "roleLevel", m.roleLevel, "joinTime", m.joinTime,
                "muteEndTime", m.muteEndTime, "inviterUserID", m.inviterUserID, "joinSource", m.joinSource);
    }

    // ---------------------------------------------------------------- conversations and messages

    /** The conversation ID of a one-to-one chat: {@code si_<smaller>_<larger>}. */
    public static String singleConversationID(String a, String b) {
        return a.compareTo(b) < 0 ? "si_" + a + "_" + b : "si_" + b + "_" + a;
    }

    /** The conversation ID of a group chat: {@code sg_<groupID>}. */
    public static String groupConversationID(String groupID) {
        return "sg_" + groupID;
    }

    /** A user's conversation entry; created when {@code create} (ID must be si_/sg_). */
    synchronized Conv conv(String userID, String conversationID, boolean create) {
        Map<String, Conv> m = convs.computeIfAbsent(userID, k -> new LinkedHashMap<>());
        Conv c = m.get(conversationID);
        if (c == null && create) {
            c = new Conv();
            c.conversationID = conversationID;
            if (conversationID.startsWith("sg_")) {
                c.conversationType = 3;
                c.groupID = conversationID.substring(3);
            } else {
                c.conversationType = 1;
                c.userID = peerOf(userID, conversationID);
                if (c.userID == null) throw new StubServer.Fail(1401, "conversation not found");
            }
            m.put(conversationID, c);
        }
        return c;
    }

    /** Removes a conversation from the user's list (it comes back with the next message). */
    synchronized void deleteConv(String userID, String conversationID) {
        convs.computeIfAbsent(userID, k -> new LinkedHashMap<>()).remove(conversationID);
    }

    /** A user's conversations (pinned first, then newest activity first). */
    synchronized List<Conv> convList(String userID) {
        List<Conv> l = new ArrayList<>(convs.getOrDefault(userID, new HashMap<>()).values());
        l.sort((a, b) -> a.isPinned != b.isPinned ? (a.isPinned ? -1 : 1)
                : Long.compare(activity(userID, b), activity(userID, a)));
        return l;
    }

    private long activity(String userID, Conv c) {
        JSONObject last = latest(userID, c.conversationID);
        return Math.max(Math.max(last == null ? c.createTime : last.optLong("sendTime"), c.draftTextTime), 0);
    }

    /** The last message of a conversation that the user can still see, or null. */
    synchronized JSONObject latest(String userID, String conversationID) {
        List<JSONObject> l = visibleMessages(userID, conversationID);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** The conversation as the SDK's ConversationInfo JSON. */
    synchronized JSONObject convJson(String userID, Conv c) {
        String showName = "", face = "";
        if (c.conversationType == 3) {
            Group g = groups.get(c.groupID);
            if (g != null) { showName = g.groupName; face = g.faceURL; }
        } else {
            User u = users.get(c.userID);
            if (u != null) { showName = u.nickname; face = u.faceURL; }
        }
        JSONObject last = latest(userID, c.conversationID);
        return obj("conversationID", c.conversationID, "conversationType", c.conversationType, "userID", c.userID,
                "groupID", c.groupID, "showName", showName, "faceURL", face, "recvMsgOpt", c.recvMsgOpt,
                "unreadCount", c.unreadCount, "isPinned", c.isPinned, "draftText", c.draftText,
                "draftTextTime", c.draftTextTime, "latestMsg", last == null ? "" : last.toString(),
                "latestMsgSendTime", last == null ? 0 : last.optLong("sendTime"), "groupAtType", 0);
    }

    /** Pushes conversationChanged for one conversation and the new total unread count to the user. */
    synchronized void convChanged(String userID, Conv c) {
        pushEvent(userID, "conversationChanged", arr(java.util.Collections.singletonList(convJson(userID, c))));
        int total = 0;
        for (Conv x : convs.getOrDefault(userID, new HashMap<>()).values()) total += x.unreadCount;
        pushEvent(userID, "totalUnread", total);
    }

    /** The messages of a conversation that the user has not deleted, oldest first. */
    public synchronized List<JSONObject> visibleMessages(String userID, String conversationID) {
        List<JSONObject> out = new ArrayList<>();
        Set<String> hidden = hiddenMsgs.getOrDefault(userID, new HashSet<>());
        for (JSONObject m : messages.getOrDefault(conversationID, new ArrayList<>())) {
            if (!hidden.contains(m.optString("clientMsgID"))) out.add(m);
        }
        return out;
    }

    /** All stored messages of a conversation, oldest first (a copy). */
    public synchronized List<JSONObject> messages(String conversationID) {
        return new ArrayList<>(messages.getOrDefault(conversationID, new ArrayList<>()));
    }

    /** Finds a stored message by conversation and clientMsgID, or null. */
    public synchronized JSONObject message(String conversationID, String clientMsgID) {
        for (JSONObject m : messages.getOrDefault(conversationID, new ArrayList<>())) {
            if (m.optString("clientMsgID").equals(clientMsgID)) return m;
        }
        return null;
    }

    /** Hides messages from one user's view (delete for me). */
    synchronized void hide(String userID, Collection<String> clientMsgIDs) {
        hiddenMsgs.computeIfAbsent(userID, k -> new HashSet<>()).addAll(clientMsgIDs);
    }

    /**
     * Sends a message as {@code sendID} to the user {@code recvID} or the group {@code groupID}
     * (one of them non-empty). {@code msg} holds the content fields (contentType, textElem,
     * customElem, ... as the SDK's Message JSON); the server fills IDs, times, status and sender
     * fields, stores it, updates every participant's conversation and pushes newMessage to the
     * other participants. Fails when blocked, not a member, muted, or the group is dismissed.
     * Returns the stored message.
     */
    public synchronized JSONObject sendMessage(String sendID, String recvID, String groupID, JSONObject msg) {
        User s = users.get(sendID);
        if (s == null) throw new StubServer.Fail(1001, "user not found");
        boolean group = groupID != null && !groupID.isEmpty();
        List<String> targets = new ArrayList<>();
        String convID;
        if (group) {
            Group g = groups.get(groupID);
            if (g == null || g.status != 0) throw new StubServer.Fail(1201, "group not found or dismissed");
            Member me = g.members.get(sendID);
            if (me == null) throw new StubServer.Fail(1202, "not a group member");
            if (me.muteEndTime > System.currentTimeMillis()) throw new StubServer.Fail(1203, "you are muted");
            targets.addAll(g.members.keySet());
            convID = groupConversationID(groupID);
        } else {
            if (recvID == null || !users.containsKey(recvID)) throw new StubServer.Fail(1001, "user not found");
            if (blocked(recvID, sendID)) throw new StubServer.Fail(1303, "blocked by the user");
            targets.add(sendID);
            if (!recvID.equals(sendID)) targets.add(recvID);
            convID = singleConversationID(sendID, recvID);
        }
        long now = System.currentTimeMillis();
        if (msg.optString("clientMsgID").isEmpty()) put(msg, "clientMsgID", UUID.randomUUID().toString().replace("-", ""));
        List<JSONObject> list = messages.computeIfAbsent(convID, k -> new ArrayList<>());
        put(msg, "serverMsgID", UUID.randomUUID().toString().replace("-", ""));
        put(msg, "sendID", sendID);
        put(msg, "recvID", group ? "" : recvID);
        put(msg, "groupID", group ? groupID : "");
        put(msg, "sessionType", group ? 3 : 1);
        put(msg, "senderNickname", s.nickname);
        put(msg, "senderFaceUrl", s.faceURL);
        put(msg, "sendTime", now);
        if (msg.optLong("createTime") == 0) put(msg, "createTime", now);
        put(msg, "seq", list.size() + 1);
        put(msg, "status", 2);
        put(msg, "isRead", false);
        list.add(msg);
        for (String t : targets) {
            Conv c = conv(t, convID, true);
            if (!t.equals(sendID)) {
                c.unreadCount++;
                pushEvent(t, "newMessage", msg);
            }
            convChanged(t, c);
        }
        return msg;
    }

    /** Sends a text message (contentType 101) as {@code sendID}; see {@link #sendMessage}. */
    public JSONObject sendText(String sendID, String recvID, String groupID, String text) {
        return sendMessage(sendID, recvID, groupID, obj("contentType", 101, "textElem", obj("content", text)));
    }

    /** Sends a custom message (contentType 110, data usually JSON text) as {@code sendID}; see {@link #sendMessage}. */
    public JSONObject sendCustom(String sendID, String recvID, String groupID, String data, String extension, String description) {
        return sendMessage(sendID, recvID, groupID, obj("contentType", 110,
                "customElem", obj("data", data, "extension", extension == null ? "" : extension,
                        "description", description == null ? "" : description)));
    }

    /** The userIDs taking part in a conversation (both peers, or the group members). */
    synchronized List<String> participants(String conversationID) {
        List<String> out = new ArrayList<>();
        if (conversationID.startsWith("sg_")) {
            Group g = groups.get(conversationID.substring(3));
            if (g != null) out.addAll(g.members.keySet());
        } else {
            for (String u : users.keySet()) if (peerOf(u, conversationID) != null) out.add(u);
        }
        return out;
    }

    /** The other user of a one-to-one conversation seen from {@code userID}, or null if not a party. */
    String peerOf(String userID, String conversationID) {
        String rest = conversationID.startsWith("si_") ? conversationID.substring(3) : "";
        String peer = rest.startsWith(userID + "_") ? rest.substring(userID.length() + 1)
                : rest.endsWith("_" + userID) ? rest.substring(0, rest.length() - userID.length() - 1) : null;
        return peer != null && users.containsKey(peer) && singleConversationID(userID, peer).equals(conversationID) ? peer : null;
    }

    // ---------------------------------------------------------------- files

    /** Stores an uploaded file and returns the URL it is served back from (GET). */
    public synchronized String putFile(String name, String contentType, byte[] bytes) {
        String id = UUID.randomUUID().toString().replace("-", "");
        String safe = name == null || name.isEmpty() ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(id + "/" + safe, bytes);
        fileTypes.put(id + "/" + safe, contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType);
        return origin + "/files/" + id + "/" + safe;
    }

    /** The bytes of a stored file by its key ({@code <id>/<name>}, the URL part after /files/), or null. */
    public synchronized byte[] file(String key) {
        return files.get(key);
    }

    /** The content type of a stored file, or null. */
    public synchronized String fileType(String key) {
        return fileTypes.get(key);
    }

    // ---------------------------------------------------------------- sessions, events, online status

    /**
     * Pushes an event {@code {"type":type,"data":data}} to every live session of the user
     * (dropped when the user is offline: state is then fetched on the next login).
     */
    public synchronized void pushEvent(String userID, String type, Object data) {
        JSONObject ev = obj("type", type, "data", data);
        for (Session s : sessions.values()) {
            if (s.userID.equals(userID) && !s.dead) offer(s, ev);
        }
    }

    private static void offer(Session s, JSONObject ev) {
        synchronized (s) {
            s.queue.add(ev);
            s.notifyAll();
        }
    }

    /** Whether the user has a live session. */
    public synchronized boolean isOnline(String userID) {
        for (Session s : sessions.values()) if (s.userID.equals(userID) && !s.dead) return true;
        return false;
    }

    /**
     * Opens an SDK session for the user. A second login of the same user kicks the earlier
     * sessions (kicked event). Returns the session ID.
     */
    synchronized String openSession(String userID) {
        User u = users.get(userID);
        if (u == null || u.disabled) throw new StubServer.Fail(1001, "user not found or disabled");
        endSessions(userID, "kicked");
        Session s = new Session(userID);
        sessions.put(s.id, s);
        statusChanged(userID);
        return s.id;
    }

    /** Closes a session normally (logout). */
    synchronized void closeSession(String sessionID) {
        Session s = sessions.remove(sessionID);
        if (s != null) {
            s.dead = true;
            offer(s, obj("type", "closed", "data", JSONObject.NULL));
            statusChanged(s.userID);
        }
    }

    private void endSessions(String userID, String type) {
        boolean any = false;
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.userID.equals(userID) && !s.dead) {
                offer(s, obj("type", type, "data", JSONObject.NULL));
                s.dead = true;
                any = true;
            }
        }
        if (any) statusChanged(userID);
    }

    /**
     * Waits up to {@code timeoutMs} for events of a session and drains them. A dead session gets
     * its remaining events once, then fails (errCode 1502).
     */
    JSONArray poll(String sessionID, long timeoutMs) throws InterruptedException {
        Session s;
        synchronized (this) {
            s = sessions.get(sessionID);
        }
        if (s == null) throw new StubServer.Fail(1502, "session closed");
        JSONArray out = new JSONArray();
        boolean gone;
        synchronized (s) {
            long end = System.currentTimeMillis() + timeoutMs;
            while (s.queue.isEmpty() && !s.dead && System.currentTimeMillis() < end) {
                s.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            gone = s.queue.isEmpty() && s.dead;
            while (!s.queue.isEmpty()) out.put(s.queue.poll());
        }
        // The store lock is taken only after the session lock is released (pushEvent nests them the other way).
        if (gone) {
            synchronized (this) {
                sessions.remove(sessionID);
            }
            throw new StubServer.Fail(1502, "session closed");
        }
        return out;
    }

    /** The online status JSON of a user (SDK's UsersOnlineStatus). */
    public synchronized JSONObject statusJson(String userID) {
        boolean on = isOnline(userID);
        return obj("userID", userID, "status", on ? 1 : 0,
                "platformIDs", on ? arr(java.util.Collections.singletonList(2)) : new JSONArray());
    }

    /** Follows (or stops following) the online status of users. */
    synchronized void subscribe(String subscriber, Collection<String> userIDs, boolean on) {
        Set<String> s = subscriptions.computeIfAbsent(subscriber, k -> new HashSet<>());
        if (on) s.addAll(userIDs); else s.removeAll(userIDs);
    }

    private void statusChanged(String userID) {
        JSONObject st = statusJson(userID);
        for (Map.Entry<String, Set<String>> e : subscriptions.entrySet()) {
            if (e.getValue().contains(userID)) pushEvent(e.getKey(), "userStatus", st);
        }
    }

    /** Wakes every waiting poll (server stop). */
    synchronized void shutdown() {
        for (Session s : sessions.values()) {
            s.dead = true;
            offer(s, obj("type", "closed", "data", JSONObject.NULL));
        }
    }

    // ---------------------------------------------------------------- JSON helpers (Android's org.json API)

    /** Builds a JSON object from key/value pairs (null values are skipped; collections become arrays). */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    /** {@code o.put(k, v)} without the checked exception; collections become arrays. */
    public static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v instanceof Collection ? arr((Collection<?>) v) : v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A JSON array of the items. */
    public static JSONArray arr(Collection<?> items) {
        JSONArray a = new JSONArray();
        for (Object x : items) a.put(x);
        return a;
    }
}
