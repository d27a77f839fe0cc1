/*
 * Keeps IM state in static maps that all requests share under one lock. getIMConfig binds a random
 * token to the caller's account, and connect gives that account a new connection id. poll waits on
 * the lock until messages are queued, the deadline passes, or a newer connect replaces its
 * connection, which it answers with code 6. send and deliver both go through relay, which copies
 * the message into each recipient's queue and wakes every waiting poll. Tokens, connections and
 * queues live only in memory, and group changes are never written back to data.json.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The IM area's paths. /MeOpen/mobile/getIMConfig gives the IM token of the sub-token's user
 * (plain JSON); getGroupList, getGroup, quitGroup and group (type=create; type=add is
 * ContactsApi.groupAdd) answer Des3 JSON from data.json "groups" ({gid, gname, creator,
 * members: [accounts]}), which they change in memory. Under /imrelay/ is the relay that the io.rong
 * replacement (stubs/io/rong) talks to: connect (IM token → user, a new connection id; the user's
 * older connection is then told code 6, logged in elsewhere), send (a private message goes to the
 * peer, a group message to the group's other members), poll (waits up to "wait" seconds for the
 * user's queued messages) and disconnect. Messages wait in the queue while their user is offline.
 * deliver() lets other areas' server code push a text message to a user.
 */
public class ImApi {
    /** IM token → account */
    private static final Map<String, String> tokens = new HashMap<String, String>();
    /** account → its current connection id */
    private static final Map<String, String> conns = new HashMap<String, String>();
    /** account → messages waiting for its next poll */
    private static final Map<String, List<JSONObject>> queues = new HashMap<String, List<JSONObject>>();
    private static final Object lock = new Object();

    static void register(final MeServer s) {
        s.on("/MeOpen/mobile/getIMConfig", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                String account = p.get("token") == null ? null : CaApi.accountOfToken(p.get("token"));
                if (account == null) {
                    return new JSONObject().put("result", "0").toString();
                }
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) {
                    host = ex.getLocalAddress().getAddress().getHostAddress() + ":" + MeServer.PORT;
                }
                String token = UUID.randomUUID().toString() + "@" + host;
                synchronized (lock) {
                    tokens.put(token, account);
                }
                return new JSONObject().put("result", "1")
                        .put("body", new JSONObject().put("rongToken", token)).toString();
            }
        });
        s.on("/MeOpen/mobile/getGroupList", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (s.data) {
                    String uid = uid(p);
                    JSONArray glist = new JSONArray();
                    JSONArray groups = s.data.getJSONArray("groups");
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject g = groups.getJSONObject(i);
                        if (members(g).contains(uid)) {
                            glist.put(new JSONObject().put("gid", g.getString("gid")).put("gname", g.optString("gname"))
                                    .put("count", String.valueOf(members(g).size())));
                        }
                    }
                    return reply(new JSONObject().put("result", "1").put("glist", glist));
                }
            }
        });
        s.on("/MeOpen/mobile/getGroup", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (s.data) {
                    String uid = uid(p);
                    JSONObject g = group(s, p.get("gid"));
                    if (g == null || !members(g).contains(uid)) {
                        return reply(new JSONObject().put("result", "0"));
                    }
                    JSONArray users = new JSONArray();
                    for (String account : members(g)) {
                        JSONObject u = ContactsApi.user(s, account);
                        users.put(new JSONObject().put("account", account)
                                .put("username", u == null ? account : u.optString("username", account)));
                    }
                    return reply(new JSONObject().put("result", "1").put("creator", g.optString("creator"))
                            .put("name", g.optString("gname")).put("user", users));
                }
            }
        });
        s.on("/MeOpen/mobile/quitGroup", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (s.data) {
                    String uid = uid(p);
                    String kid = str(p.get("kid")).trim();
                    JSONObject g = group(s, p.get("gid"));
                    List<String> members = g == null ? new ArrayList<String>() : members(g);
                    // anyone may leave; only the creator may remove someone else
                    if (!members.contains(kid) || !(kid.equals(uid) || uid.equals(g.optString("creator")))) {
                        return reply(new JSONObject().put("result", "0").put("description", "not allowed"));
                    }
                    members.remove(kid);
                    if (members.isEmpty()) {
                        JSONArray groups = s.data.getJSONArray("groups");
                        for (int i = 0; i < groups.length(); i++) {
                            if (groups.getJSONObject(i) == g) {
                                groups.remove(i);
                                break;
                            }
                        }
                    } else {
                        g.put("members", new JSONArray(members));
                        if (kid.equals(g.optString("creator"))) {
                            g.put("creator", members.get(0));
                        }
                    }
                    return reply(new JSONObject().put("result", "1").put("description", "ok"));
                }
            }
        });
        s.on("/MeOpen/mobile/group", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                if ("add".equals(p.get("type"))) {
                    return ContactsApi.groupAdd(s, p);
                }
                synchronized (s.data) {
                    String uid = uid(p);
                    String gname = str(p.get("gname")).trim();
                    List<String> members = new ArrayList<String>();
                    members.add(uid);
                    for (String account : str(p.get("ulist")).split(",")) {
                        account = account.trim();
                        if (account.isEmpty() || members.contains(account)) {
                            continue;
                        }
                        if (ContactsApi.user(s, account) == null) {
                            return reply(new JSONObject().put("result", "0").put("description", "unknown user " + account));
                        }
                        members.add(account);
                    }
                    if (!"create".equals(p.get("type")) || gname.isEmpty() || members.size() < 2) {
                        return reply(new JSONObject().put("result", "0").put("description", "bad request"));
                    }
                    String gid;
                    // Ids start one past the group count and count up until free. With three
                    // groups and g4 taken, the new id is g5.
                    int n = s.data.getJSONArray("groups").length();
                    do {
                        gid = "g" + (++n);
                    } while (group(s, gid) != null);
                    s.data.getJSONArray("groups").put(new JSONObject().put("gid", gid).put("gname", gname)
                            .put("creator", uid).put("members", new JSONArray(members)));
                    return reply(new JSONObject().put("result", "1").put("description", "ok").put("gid", gid));
                }
            }
        });
        s.on("/imrelay/connect", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (lock) {
                    String account = tokens.get(p.get("token"));
                    if (account == null) {
                        return new JSONObject().put("code", 1).toString();
                    }
                    String conn = UUID.randomUUID().toString();
                    conns.put(account, conn);
                    lock.notifyAll();
                    return new JSONObject().put("code", 0).put("userId", account).put("conn", conn).toString();
                }
            }
        });
        s.on("/imrelay/disconnect", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (lock) {
                    String account = tokens.get(p.get("token"));
                    if (account != null && str(p.get("conn")).equals(conns.get(account))) {
                        conns.remove(account);
                        lock.notifyAll();
                    }
                    return new JSONObject().put("code", 0).toString();
                }
            }
        });
        s.on("/imrelay/poll", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                // wait=45 is capped to 30 seconds. A negative or unparsable value gives an
                // immediate answer unless messages are already queued.
                long deadline = System.currentTimeMillis() + 1000L * Math.min(Math.max(parse(p.get("wait")), 0), 30);
                String conn = str(p.get("conn"));
                synchronized (lock) {
                    String account = tokens.get(p.get("token"));
                    if (account == null) {
                        return new JSONObject().put("code", 1).toString();
                    }
                    while (true) {
                        if (!conn.equals(conns.get(account))) {
                            return new JSONObject().put("code", 6).toString();
                        }
                        List<JSONObject> q = queues.remove(account);
                        long left = deadline - System.currentTimeMillis();
                        if (q != null || left <= 0) {
                            return new JSONObject().put("code", 0)
                                    .put("messages", new JSONArray(q == null ? new ArrayList<JSONObject>() : q)).toString();
                        }
                        lock.wait(left);
                    }
                }
            }
        });
        s.on("/imrelay/send", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                String account;
                synchronized (lock) {
                    account = tokens.get(p.get("token"));
                }
                if (account == null) {
                    return new JSONObject().put("code", 1).toString();
                }
                JSONObject m = new JSONObject(str(p.get("message")));
                boolean ok = relay(s, account, m.optInt("type") == 3, m.optString("targetId"), m);
                return new JSONObject().put("code", ok ? 0 : 2).toString();
            }
        });
    }

    /**
     * Pushes a text message from fromSipId (e.g. "sip:dalritra" for app messages,
     * "sip:ultrapoweroa" for the schedule) to toSipId, a user or a group id. The message waits in
     * the user's queue until the app polls. False if it could not be queued.
     */
    public static boolean deliver(String fromSipId, String toSipId, String text) {
        try {
            MeServer s = MeServer.get();
            JSONObject m = new JSONObject().put("kind", "text").put("content", text);
            boolean isGroup;
            synchronized (s.data) {
                isGroup = group(s, toSipId) != null;
            }
            return relay(s, fromSipId, isGroup, toSipId, m);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Queues m for a private peer, or for the group's members but the sender. */
    private static boolean relay(MeServer s, String from, boolean isGroup, String target, JSONObject m) throws Exception {
        List<String> to = new ArrayList<String>();
        if (isGroup) {
            synchronized (s.data) {
                JSONObject g = group(s, target);
                // Senders whose id starts with "sip:" may post into a group they do not belong to.
                // This is how deliver() pushes system messages.
                if (g == null || (!members(g).contains(from) && !from.startsWith("sip:"))) {
                    return false;
                }
                to.addAll(members(g));
                to.remove(from);
            }
        } else {
            to.add(target);
        }
        m.put("type", isGroup ? 3 : 1).put("targetId", isGroup ? target : from).put("sender", from)
                .put("time", System.currentTimeMillis());
        synchronized (lock) {
            for (String account : to) {
                List<JSONObject> q = queues.get(account);
                if (q == null) {
                    queues.put(account, q = new ArrayList<JSONObject>());
                }
                // Each recipient gets its own copy, so later changes to one queued message cannot
                // reach another queue.
                q.add(new JSONObject(m.toString()));
            }
            lock.notifyAll();
        }
        return true;
    }

    private static JSONObject group(MeServer s, String gid) throws Exception {
        JSONArray groups = s.data.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (str(gid).trim().equals(groups.getJSONObject(i).optString("gid"))) {
                return groups.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<String> members(JSONObject g) throws Exception {
        List<String> out = new ArrayList<String>();
        JSONArray a = g.optJSONArray("members");
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }

    private static String uid(Map<String, String> p) throws Exception {
        return MeServer.des3Decode(str(p.get("uid"))).trim();
    }

    private static long parse(String v) {
        try {
            return Long.parseLong(str(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(String v) {
        return v == null ? "" : v;
    }

    private static String reply(JSONObject o) throws Exception {
        return MeServer.des3Encode(o.toString());
    }
}
