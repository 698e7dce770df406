// Stand-in for the product's bridge API (the server behind data.BridgeApi): presence, privacy,
// account deletion, moments, stars, public group directory, invite links, group bots, polls,
// scheduled messages, AI helpers, reports, E2E keys, call tokens and QR images, state in memory.
package com.taltetro.stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static com.taltetro.stubserver.Store.obj;

/**
 * The {@code /bridge/...} routes: POST JSON with header {@code token: imToken} and the caller's
 * {@code userID} in the body (they must match); replies use StubServer's envelope. Only
 * {@code GET /bridge/qr?data=...} (a PNG) needs no token. All state is guarded by the Store's lock.
 */
final class BridgeRoutes {
    static final List<String> PRIVACY_KEYS = Arrays.asList("showOnline", "showLastSeen", "showAvatar", "showPhone", "allowCalls");
    static final List<String> LEVELS = Arrays.asList("everyone", "contacts", "nobody");
    static final List<String> BOTS = Arrays.asList("bot_ai", "bot_manager");

    static final class Post {
        String id, userID, content;
        long createdAt = System.currentTimeMillis();
        List<String> images = new ArrayList<>();
        final LinkedHashSet<String> likes = new LinkedHashSet<>();
        final List<String[]> comments = new ArrayList<>(); // {userID, text, createdAt}
    }

    static final class Poll {
        String id, creator, question;
        List<String> options = new ArrayList<>();
        boolean multi, anonymous, closed;
        final Map<String, List<Integer>> votes = new LinkedHashMap<>();
    }

    static final class Schedule {
        String id, userID, recvID, groupID, text;
        long sendAt;
        boolean sent;
    }

    private final StubServer server;
    private final Store store;
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-bridge-schedule");
        t.setDaemon(true);
        return t;
    });

    final Map<String, Long> lastSeen = new HashMap<>();
    final Map<String, Map<String, String>> privacy = new HashMap<>();
    final List<Post> posts = new ArrayList<>(); // newest first
    final Map<String, LinkedHashMap<String, JSONObject>> stars = new HashMap<>();
    /** Published groupID -> {name, intro} given at publishing ("" keeps the group's own). */
    final Map<String, String[]> directory = new LinkedHashMap<>();
    /** Invite code -> {groupID, creator userID}. */
    final Map<String, String[]> invites = new HashMap<>();
    final Map<String, Poll> polls = new HashMap<>();
    final List<Schedule> schedules = new ArrayList<>();
    final List<JSONObject> reports = new ArrayList<>();
    final Map<String, String> publicKeys = new HashMap<>();
    final Map<String, String> roomKeys = new HashMap<>();
    /** "groupID/clientMsgID" -> comments {userID, text, createdAt} on that group message. */
    final Map<String, List<String[]>> msgComments = new HashMap<>();

    BridgeRoutes(StubServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.route("/bridge/", this::handle);
    }

    private Object handle(StubServer.Request r) throws Exception {
        String p = r.path.substring("/bridge".length());
        if (p.equals("/qr")) return qr(r.str("data"));
        String me = r.imUser();
        if (!me.equals(r.str("userID"))) throw new StubServer.Fail(1501, "token does not match userID");
        JSONObject b = r.json();
        synchronized (store) {
            switch (p) {
                // ---- presence, privacy, account
                case "/presence/beat": lastSeen.put(me, System.currentTimeMillis()); return null;
                case "/presence/get": {
                    JSONObject out = new JSONObject();
                    for (String u : strings(b, "userIDs")) {
                        if (lastSeen.containsKey(u) && allows(u, me, "showLastSeen")) out.put(u, (long) lastSeen.get(u));
                    }
                    return obj("lastSeen", out);
                }
                case "/privacy/get": {
                    JSONObject out = new JSONObject();
                    for (String u : strings(b, "userIDs")) {
                        if (store.user(u) == null) continue;
                        JSONObject levels = new JSONObject();
                        for (String k : PRIVACY_KEYS) levels.put(k, level(u, k));
                        out.put(u, levels);
                    }
                    return obj("privacy", out);
                }
                case "/privacy/set": {
                    JSONObject levels = b.optJSONObject("levels");
                    if (levels == null) throw new StubServer.Fail(1003, "levels required");
                    Map<String, String> mine = privacy.computeIfAbsent(me, k -> new HashMap<>());
                    for (String k : keys(levels)) {
                        String v = levels.getString(k);
                        if (!PRIVACY_KEYS.contains(k) || !LEVELS.contains(v)) throw new StubServer.Fail(1003, "bad privacy setting " + k + "=" + v);
                        mine.put(k, v);
                    }
                    return null;
                }
                case "/account/delete":
                    store.deleteUser(me);
                    publicKeys.remove(me);
                    return null;
                // ---- moments
                case "/moments/feed": {
                    JSONArray out = new JSONArray();
                    for (Post x : posts) if (x.userID.equals(me) || store.areFriends(me, x.userID)) out.put(postJson(x));
                    return obj("posts", out);
                }
                case "/moments/create": {
                    Post x = new Post();
                    x.id = UUID.randomUUID().toString().replace("-", "");
                    x.userID = me;
                    x.content = b.optString("content").trim();
                    x.images = strings(b, "images");
                    if (x.content.isEmpty() && x.images.isEmpty()) throw new StubServer.Fail(1003, "empty post");
                    if (x.images.size() > 9) throw new StubServer.Fail(1003, "at most 9 images");
                    posts.add(0, x);
                    return obj("post", postJson(x));
                }
                case "/moments/like": {
                    Post x = visiblePost(me, b.optString("postID"));
                    if (!x.likes.remove(me)) x.likes.add(me);
                    return obj("post", postJson(x));
                }
                case "/moments/comment": {
                    Post x = visiblePost(me, b.optString("postID"));
                    String text = b.optString("text").trim();
                    if (text.isEmpty()) throw new StubServer.Fail(1003, "empty comment");
                    x.comments.add(new String[]{me, text, String.valueOf(System.currentTimeMillis())});
                    return obj("post", postJson(x));
                }
                case "/moments/delete": {
                    Post x = visiblePost(me, b.optString("postID"));
                    if (!x.userID.equals(me)) throw new StubServer.Fail(1004, "only the author can delete a post");
                    posts.remove(x);
                    return null;
                }
                // ---- stars
                case "/stars/add": {
                    JSONObject item = obj("id", b.optString("id").isEmpty() ? UUID.randomUUID().toString() : b.optString("id"),
                            "chatId", b.optString("chatId"), "senderNickname", b.optString("senderNickname"),
                            "contentType", b.optInt("contentType"), "snapshot", b.optString("snapshot"),
                            "sendTime", b.optLong("sendTime"));
                    LinkedHashMap<String, JSONObject> mine = stars.computeIfAbsent(me, k -> new LinkedHashMap<>());
                    mine.remove(item.getString("id"));
                    mine.put(item.getString("id"), item);
                    return null;
                }
                case "/stars/list": {
                    List<JSONObject> out = new ArrayList<>(stars.getOrDefault(me, new LinkedHashMap<>()).values());
                    Collections.reverse(out);
                    return obj("items", out);
                }
                case "/stars/remove": stars.getOrDefault(me, new LinkedHashMap<>()).remove(b.optString("id")); return null;
                // ---- public directory
                case "/directory/list": {
                    String q = b.optString("query").trim().toLowerCase();
                    JSONArray out = new JSONArray();
                    for (Map.Entry<String, String[]> e : directory.entrySet()) {
                        Store.Group g = store.group(e.getKey());
                        if (g == null || g.status != 0) continue;
                        JSONObject item = groupItem(g);
                        String hay = (g.groupID + " " + item.optString("name") + " " + item.optString("intro")).toLowerCase();
                        if (q.isEmpty() || hay.contains(q)) out.put(item);
                    }
                    return obj("groups", out);
                }
                case "/directory/publish": {
                    String gid = b.optString("groupID");
                    if (role(gid, me) < 100) throw new StubServer.Fail(1004, "only the owner can publish the group");
                    if (b.optBoolean("publish", true)) directory.put(gid, new String[]{b.optString("name").trim(), b.optString("intro").trim()});
                    else directory.remove(gid);
                    return null;
                }
                // ---- invite links
                case "/invite/link": {
                    String gid = b.optString("groupID"), action = b.optString("action");
                    String code = codeOf(gid);
                    if (action.equals("get")) {
                        if (role(gid, me) == 0) throw new StubServer.Fail(1202, "not a group member");
                        return obj("link", code == null ? "" : link(code));
                    }
                    if (role(gid, me) < 60) throw new StubServer.Fail(1004, "only admins can manage invite links");
                    if (code != null) invites.remove(code);
                    if (action.equals("revoke")) return obj("link", "");
                    if (!action.equals("generate")) throw new StubServer.Fail(1003, "unknown action " + action);
                    code = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                    invites.put(code, new String[]{gid, me});
                    return obj("link", link(code));
                }
                case "/invite/resolve": return obj("group", groupItem(inviteGroup(b.optString("code"))));
                case "/invite/join": {
                    String code = b.optString("code");
                    Store.Group g = inviteGroup(code);
                    store.addMember(g.groupID, me, 20, invites.get(code)[1]);
                    return obj("groupID", g.groupID);
                }
                // ---- group bots
                case "/bots/list": {
                    String gid = b.optString("groupID");
                    if (role(gid, me) == 0) throw new StubServer.Fail(1202, "not a group member");
                    return obj("bots", bots(gid));
                }
                case "/bots/set": {
                    String gid = b.optString("groupID"), bot = b.optString("botID");
                    if (!BOTS.contains(bot)) throw new StubServer.Fail(1003, "unknown bot " + bot);
                    if (role(gid, me) < 60) throw new StubServer.Fail(1004, "only admins can manage bots");
                    String bindMsg = "";
                    if (!b.optBoolean("add")) store.removeMember(gid, bot);
                    else if (store.member(gid, bot) == null) {
                        store.addMember(gid, bot, 20, me);
                        String nick = store.user(bot).nickname;
                        bindMsg = bot.equals("bot_ai")
                                ? "Hi, I'm " + nick + ". Mention @" + nick + " and I'll answer."
                                : nick + " joined and will help keep this group tidy.";
                        store.sendText(bot, "", gid, bindMsg);
                    }
                    return obj("bots", bots(gid), "bindMsg", bindMsg);
                }
                // ---- polls
                case "/poll/create": {
                    Poll x = new Poll();
                    x.id = UUID.randomUUID().toString().replace("-", "");
                    x.creator = me;
                    x.question = b.optString("question").trim();
                    for (String o : strings(b, "options")) if (!o.trim().isEmpty()) x.options.add(o.trim());
                    if (x.question.isEmpty() || x.options.size() < 2) throw new StubServer.Fail(1003, "a poll needs a question and two options");
                    x.multi = b.optBoolean("multi");
                    x.anonymous = b.optBoolean("anonymous");
                    polls.put(x.id, x);
                    return obj("pollID", x.id);
                }
                case "/poll/vote": {
                    Poll x = poll(b.optString("pollID"));
                    if (x.closed) throw new StubServer.Fail(1003, "the poll is closed");
                    TreeSet<Integer> chosen = new TreeSet<>();
                    JSONArray a = b.optJSONArray("options");
                    for (int i = 0; a != null && i < a.length(); i++) chosen.add(a.getInt(i));
                    if (chosen.isEmpty() || (!x.multi && chosen.size() > 1)) throw new StubServer.Fail(1003, "bad choice");
                    if (chosen.first() < 0 || chosen.last() >= x.options.size()) throw new StubServer.Fail(1003, "no such option");
                    x.votes.put(me, new ArrayList<>(chosen));
                    return obj("poll", pollJson(x, me));
                }
                case "/poll/close": {
                    Poll x = poll(b.optString("pollID"));
                    if (!x.creator.equals(me)) throw new StubServer.Fail(1004, "only the creator can close the poll");
                    x.closed = true;
                    return obj("poll", pollJson(x, me));
                }
                case "/poll/get": return obj("poll", pollJson(poll(b.optString("pollID")), me));
                // ---- scheduled messages
                case "/schedule/create": {
                    Schedule s = new Schedule();
                    s.id = UUID.randomUUID().toString().replace("-", "");
                    s.userID = me;
                    s.recvID = b.optString("recvID");
                    s.groupID = b.optString("groupID");
                    s.text = b.optString("text").trim();
                    s.sendAt = b.optLong("sendAt");
                    if (s.text.isEmpty() || s.recvID.isEmpty() == s.groupID.isEmpty()) throw new StubServer.Fail(1003, "text and one of recvID/groupID required");
                    schedules.add(s);
                    timer.schedule(() -> fire(s), Math.max(0, s.sendAt - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                    return obj("item", scheduleJson(s));
                }
                case "/schedule/list": {
                    List<Schedule> mine = new ArrayList<>();
                    for (Schedule s : schedules) if (s.userID.equals(me)) mine.add(s);
                    mine.sort((x, y) -> Long.compare(x.sendAt, y.sendAt));
                    JSONArray out = new JSONArray();
                    for (Schedule s : mine) out.put(scheduleJson(s));
                    return obj("items", out);
                }
                // ---- AI stand-ins: answers computed from the input
                case "/ai/summary": {
                    JSONArray msgs = b.optJSONArray("messages");
                    List<String> points = new ArrayList<>();
                    LinkedHashSet<String> people = new LinkedHashSet<>();
                    for (int i = 0; msgs != null && i < msgs.length(); i++) {
                        JSONObject m = msgs.getJSONObject(i);
                        String text = m.optString("text").trim();
                        if (text.isEmpty()) continue;
                        people.add(m.optString("nick"));
                        points.add(m.optString("nick") + ": " + firstWords(text, 6));
                    }
                    String summary = points.isEmpty() ? "No text messages to summarize."
                            : points.size() + " messages from " + String.join(", ", people) + ".";
                    return obj("summary", summary, "points", points);
                }
                case "/ai/translate": {
                    String text = b.optString("text");
                    return obj("text", (text.codePoints().anyMatch(c -> c >= 0x4E00 && c <= 0x9FFF) ? "[EN] " : "[中文] ") + text);
                }
                case "/ai/transcribe": {
                    String url = b.optString("url");
                    byte[] bytes = url.startsWith(store.origin() + "/files/") ? store.file(url.substring((store.origin() + "/files/").length())) : null;
                    if (bytes == null) throw new StubServer.Fail(1003, "voice file not found");
                    return obj("text", "[Transcript] voice message " + url.substring(url.lastIndexOf('/') + 1) + ", " + (bytes.length + 1023) / 1024 + " KB");
                }
                case "/ai/replies": {
                    String text = b.optString("text").trim();
                    if (text.isEmpty()) return obj("replies", new ArrayList<String>());
                    boolean question = text.endsWith("?") || text.endsWith("？");
                    return obj("replies", question ? Arrays.asList("Yes", "No", "Let me check: " + firstWords(text, 4))
                            : Arrays.asList("OK", "Thanks!", "Re: " + firstWords(text, 4)));
                }
                // ---- reports, keys, calls
                // ---- comments on group messages (members only)
                case "/comments/list": case "/comments/add": {
                    String gid = b.optString("groupID");
                    if (role(gid, me) == 0) throw new StubServer.Fail(1004, "not a member");
                    List<String[]> list = msgComments.computeIfAbsent(gid + "/" + b.optString("clientMsgID"), k -> new ArrayList<>());
                    if (p.equals("/comments/add")) {
                        String text = b.optString("text").trim();
                        if (text.isEmpty()) throw new StubServer.Fail(1003, "empty comment");
                        list.add(new String[]{me, text, String.valueOf(System.currentTimeMillis())});
                    }
                    List<JSONObject> out = new ArrayList<>();
                    for (String[] c : list) out.add(obj("userID", c[0], "nickname", nick(c[0]), "text", c[1], "createdAt", Long.parseLong(c[2])));
                    return obj("comments", out);
                }
                case "/comments/count": {
                    String gid = b.optString("groupID");
                    JSONObject out = new JSONObject();
                    for (String id : strings(b, "clientMsgIDs")) out.put(id, msgComments.getOrDefault(gid + "/" + id, Collections.emptyList()).size());
                    return obj("counts", out);
                }
                case "/report":
                    reports.add(obj("reporter", me, "targetID", b.optString("targetID"), "clientMsgID", b.optString("clientMsgID"),
                            "reason", b.optString("reason"), "time", System.currentTimeMillis()));
                    return null;
                case "/keys/publish": publicKeys.put(me, b.optString("publicKey")); return null;
                case "/keys/get": {
                    JSONObject out = new JSONObject();
                    for (String u : strings(b, "userIDs")) if (publicKeys.containsKey(u)) out.put(u, publicKeys.get(u));
                    return obj("keys", out);
                }
                case "/call/token": {
                    String room = b.optString("room");
                    if (room.isEmpty()) throw new StubServer.Fail(1003, "room required");
                    byte[] key = new byte[32];
                    random.nextBytes(key);
                    String e2ee = roomKeys.computeIfAbsent(room, k -> Base64.getEncoder().encodeToString(key));
                    // A LiveKit server accepts only JWT access tokens signed with an API secret,
                    // but this token is just the unsigned base64url JSON of {room, identity}, so a
                    // real LiveKit server would reject it.
                    String token = Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(obj("room", room, "identity", me).toString().getBytes(StandardCharsets.UTF_8));
                    return obj("wsUrl", "ws://127.0.0.1:" + server.port() + "/livekit", "token", token,
                            "iceServers", new JSONArray(), "e2eeKey", e2ee);
                }
                default: throw new StubServer.Fail(404, "no route " + r.path);
            }
        }
    }

    /** Whether {@code viewer} may see what {@code owner}'s privacy {@code key} guards. */
    boolean allows(String owner, String viewer, String key) {
        synchronized (store) {
            String lv = level(owner, key);
            return owner.equals(viewer) || lv.equals("everyone") || (lv.equals("contacts") && store.areFriends(owner, viewer));
        }
    }

    private String level(String userID, String key) {
        return privacy.getOrDefault(userID, Collections.emptyMap()).getOrDefault(key, "everyone");
    }

    /** The member's role level in the group (0 when not a member or the group is gone). */
    private int role(String groupID, String userID) {
        Store.Group g = store.group(groupID);
        Store.Member m = g == null || g.status != 0 ? null : store.member(groupID, userID);
        return m == null ? 0 : m.roleLevel;
    }

    private Post visiblePost(String me, String id) {
        for (Post x : posts) {
            if (x.id.equals(id) && (x.userID.equals(me) || store.areFriends(me, x.userID))) return x;
        }
        throw new StubServer.Fail(1404, "post not found");
    }

    private JSONObject postJson(Post x) {
        Store.User a = store.user(x.userID);
        List<JSONObject> likes = new ArrayList<>(), comments = new ArrayList<>();
        for (String u : x.likes) likes.add(obj("userID", u, "nickname", nick(u)));
        for (String[] c : x.comments) comments.add(obj("userID", c[0], "nickname", nick(c[0]), "text", c[1], "createdAt", Long.parseLong(c[2])));
        return obj("id", x.id, "userID", x.userID, "nickname", nick(x.userID), "faceURL", a == null ? "" : a.faceURL,
                "createdAt", x.createdAt, "content", x.content, "images", x.images, "likes", likes, "comments", comments);
    }

    private String nick(String userID) {
        Store.User u = store.user(userID);
        return u == null || u.nickname.isEmpty() ? userID : u.nickname;
    }

    /** A group as a DirectoryItem JSON; a published name or intro replaces the group's own. */
    private JSONObject groupItem(Store.Group g) {
        String[] pub = directory.getOrDefault(g.groupID, new String[]{"", ""});
        return obj("groupID", g.groupID, "name", pub[0].isEmpty() ? g.groupName : pub[0], "faceURL", g.faceURL,
                "memberCount", g.members.size(), "intro", pub[1].isEmpty() ? g.introduction : pub[1],
                "needVerification", g.needVerification);
    }

    private String codeOf(String groupID) {
        for (Map.Entry<String, String[]> e : invites.entrySet()) if (e.getValue()[0].equals(groupID)) return e.getKey();
        return null;
    }

    private String link(String code) {
        return store.origin() + "/?join=" + code;
    }

    private Store.Group inviteGroup(String code) {
        String[] inv = invites.get(code);
        Store.Group g = inv == null ? null : store.group(inv[0]);
        if (g == null || g.status != 0) throw new StubServer.Fail(1201, "invite link invalid or revoked");
        return g;
    }

    private List<JSONObject> bots(String groupID) {
        List<JSONObject> out = new ArrayList<>();
        for (String bot : BOTS) out.add(obj("botID", bot, "nick", nick(bot), "inGroup", store.member(groupID, bot) != null));
        return out;
    }

    private Poll poll(String id) {
        Poll x = polls.get(id);
        if (x == null) throw new StubServer.Fail(1404, "poll not found");
        return x;
    }

    private JSONObject pollJson(Poll x, String me) {
        List<Integer> counts = new ArrayList<>(Collections.nCopies(x.options.size(), 0));
        for (List<Integer> v : x.votes.values()) for (int i : v) counts.set(i, counts.get(i) + 1);
        return obj("pollID", x.id, "question", x.question, "options", x.options, "counts", counts, "multi", x.multi,
                "anonymous", x.anonymous, "closed", x.closed, "myVote", x.votes.getOrDefault(me, Collections.emptyList()));
    }

    /** Sends a due scheduled message as its author; the author's own sessions get it too. */
    private void fire(Schedule s) {
        synchronized (store) {
            try {
                JSONObject msg = store.sendText(s.userID, s.recvID, s.groupID, s.text);
                store.pushEvent(s.userID, "newMessage", msg);
                s.sent = true;
            } catch (RuntimeException e) {
                System.err.println("scheduled message " + s.id + " not sent: " + e.getMessage());
            }
        }
    }

    private JSONObject scheduleJson(Schedule s) {
        return obj("id", s.id, "recvID", s.recvID, "groupID", s.groupID, "text", s.text, "sendAt", s.sendAt, "sent", s.sent);
    }

    /** The QR code of {@code data} as a 300×300 PNG. */
    private StubServer.Raw qr(String data) throws Exception {
        if (data.isEmpty()) return new StubServer.Raw(400, "text/plain", "data required".getBytes(StandardCharsets.UTF_8));
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 2);
        BitMatrix m = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 300, 300, hints);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new StubServer.Raw(200, "image/png", out.toByteArray());
    }

    private static String firstWords(String text, int n) {
        String[] w = text.trim().split("\\s+");
        String head = String.join(" ", Arrays.copyOf(w, Math.min(n, w.length)));
        if (w.length == 1 && head.length() > 20) head = head.substring(0, 20);
        return head.length() < text.trim().length() ? head + "…" : head;
    }

    private static List<String> strings(JSONObject b, String key) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray a = b.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }
}
