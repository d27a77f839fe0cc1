/*
 * Answers the address-book paths from the shared data object, locking it for each request. users()
 * filters users by department path prefix, so a department includes its sub-departments, and by
 * comparing each "updated" stamp with the client's "random" header. getuser, gettips, getdept,
 * getconfig and searchuser all build on it, and time() returns the largest stamp, so the client
 * can ask next time for what changed after it. groupAdd edits group members only in memory;
 * nothing here writes back to data.json. uid() decodes the caller's account, turning spaces back
 * into '+' before the Base64 decode.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The address book's paths (/MeOpen/mobile/getconfig, getuser, gettips, getdept, searchuser,
 * getuserinfo; groupAdd serves /MeOpen/mobile/group type=add through the IM area's handler).
 * They answer from data.json: "users" (account, username, mobile, deptid, email, telephone,
 * address, optional note, type, and for the sync "updated" (a number) and "state" (1 added,
 * 2 changed, 3 removed)) and "departments" (id, name, path = the ids from the top joined by '.',
 * with a leading '.', optional updated/state). The sync time ("time", the "random" header) is the
 * largest "updated" of the data; an update request gets what changed after the time it sends.
 * Replies are Des3 JSON. The system property stub.usernum overrides the user count of getconfig.
 */
class ContactsApi {

    static void register(final MeServer s) {
        s.on("/MeOpen/mobile/getconfig", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (s.data) {
                    JSONArray keys = new JSONArray()
                            .put(kv("portraiturl", "http://127.0.0.1:" + MeServer.PORT + "/MeOpen/portrait/"))
                            .put(kv("usernum", System.getProperty("stub.usernum", String.valueOf(users(s, "", 0, true).length()))))
                            .put(kv("getInfoType", "account"));
                    return reply(new JSONObject().put("result", "1").put("keys", keys));
                }
            }
        });
        s.on("/MeOpen/mobile/getuser", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (s.data) {
                    uid(p);
                    long since = random(ex);
                    boolean down = !"update".equals(p.get("type"));
                    return reply(new JSONObject().put("result", "1").put("time", time(s))
                            .put("user", users(s, down ? str(p.get("deptid")) : "", down ? 0 : since, down)));
                }
            }
        });
        s.on("/MeOpen/mobile/gettips", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (s.data) {
                    uid(p);
                    boolean changed = users(s, "", random(ex), false).length() > 0;
                    return reply(new JSONObject().put("result", changed ? "1" : "0"));
                }
            }
        });
        s.on("/MeOpen/mobile/getdept", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (s.data) {
                    uid(p);
                    long since = random(ex);
                    JSONArray out = new JSONArray();
                    JSONArray depts = s.data.getJSONArray("departments");
                    for (int i = 0; i < depts.length(); i++) {
                        JSONObject d = depts.getJSONObject(i);
                        int state = d.optInt("state", 1);
                        // A full download (since 0) lists every department not removed, each as
                        // state 1. An update lists only departments stamped after since, with
                        // their own state, so removed ones (state 3) still reach the client.
                        if (since == 0 ? state != 3 : d.optLong("updated", 0) > since) {
                            out.put(new JSONObject().put("state", String.valueOf(since == 0 ? 1 : state))
                                    .put("deptname", d.getString("name")).put("deptpath", d.getString("path"))
                                    .put("count", users(s, d.getString("id"), 0, true).length()));
                        }
                    }
                    return reply(new JSONObject().put("result", "1").put("time", time(s)).put("dept", out));
                }
            }
        });
        s.on("/MeOpen/mobile/searchuser", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (s.data) {
                    uid(p);
                    String key = str(p.get("key")).toLowerCase();
                    JSONArray out = new JSONArray();
                    JSONArray all = users(s, "", 0, true);
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject u = user(s, all.getJSONObject(i).getString("account"));
                        String text = (str(u.optString("account")) + " " + u.optString("username") + " "
                                + u.optString("mobile") + " " + deptName(s, u)).toLowerCase();
                        if (key.length() > 0 && text.contains(key)) {
                            out.put(new JSONObject().put("account", u.getString("account"))
                                    .put("username", u.optString("username")).put("deptid", u.optString("deptid")));
                        }
                    }
                    return reply(new JSONObject().put("result", "1").put("user", out));
                }
            }
        });
        s.on("/MeOpen/mobile/getuserinfo", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (s.data) {
                    JSONObject u = user(s, uid(p));
                    if (u == null || u.optInt("state", 1) == 3) {
                        return reply(new JSONObject().put("result", "0"));
                    }
                    // the client URL-decodes the note twice
                    String note = URLEncoder.encode(URLEncoder.encode(u.optString("note", ""), "UTF-8"), "UTF-8");
                    return reply(new JSONObject().put("result", "1").put("account", u.getString("account"))
                            .put("username", u.optString("username")).put("mobile", u.optString("mobile"))
                            .put("telephone", u.optString("telephone")).put("email", u.optString("email"))
                            .put("address", u.optString("address")).put("note", note)
                            .put("deptname", deptName(s, u)));
                }
            }
        });
    }

    /**
     * /MeOpen/mobile/group type=add (called by the IM area's handler of that path): adds the
     * accounts of ulist to the members of group gid (groups[].members); result "0" if the group or
     * an account is unknown or uid is not a member.
     */
    static String groupAdd(MeServer s, Map<String, String> p) throws Exception {
        synchronized (s.data) {
            String adder = uid(p);
            JSONArray groups = s.data.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.getJSONObject(i);
                if (!str(p.get("gid")).trim().equals(g.optString("gid"))) {
                    continue;
                }
                JSONArray members = g.optJSONArray("members");
                if (members == null) {
                    g.put("members", members = new JSONArray());
                }
                if (!adder.equals(g.optString("creator")) && !contains(members, adder)) {
                    break;
                }
                for (String acc : str(p.get("ulist")).split(",")) {
                    if (user(s, acc.trim()) == null) {
                        return reply(new JSONObject().put("result", "0").put("description", "unknown user " + acc));
                    }
                }
                for (String acc : str(p.get("ulist")).split(",")) {
                    if (!contains(members, acc.trim())) {
                        members.put(acc.trim());
                    }
                }
                return reply(new JSONObject().put("result", "1").put("description", "ok"));
            }
            return reply(new JSONObject().put("result", "0").put("description", "no such group"));
        }
    }

    /**
     * The users of department deptid and its sub-departments ("" = everyone) as the client gets
     * them. full: all present users as added (state 1); else those changed after since.
     */
    static JSONArray users(MeServer s, String deptid, long since, boolean full) throws Exception {
        String path = deptid.length() == 0 ? null : deptPath(s, deptid);
        JSONArray out = new JSONArray();
        if (deptid.length() > 0 && path == null) {
            return out;
        }
        JSONArray users = s.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            int state = u.optInt("state", 1);
            if (full ? state == 3 : u.optLong("updated", 0) <= since) {
                continue;
            }
            String up = deptPath(s, u.optString("deptid"));
            // With path ".1.4", a user in ".1.4" or ".1.4.7" passes but ".1.45" does not, because
            // of the appended dot.
            if (path != null && (up == null || !(up.equals(path) || up.startsWith(path + ".")))) {
                continue;
            }
            out.put(new JSONObject().put("account", u.getString("account")).put("deptid", u.optString("deptid"))
                    .put("username", u.optString("username")).put("mobile", u.optString("mobile"))
                    .put("type", u.optInt("type", 0)).put("state", full ? 1 : state));
        }
        return out;
    }

    static JSONObject user(MeServer s, String account) throws Exception {
        JSONArray users = s.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("account").equals(account)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject dept(MeServer s, String id) throws Exception {
        JSONArray depts = s.data.getJSONArray("departments");
        for (int i = 0; i < depts.length(); i++) {
            if (depts.getJSONObject(i).getString("id").equals(id)) {
                return depts.getJSONObject(i);
            }
        }
        return null;
    }

    private static String deptPath(MeServer s, String id) throws Exception {
        JSONObject d = dept(s, id);
        return d == null ? null : d.getString("path");
    }

    private static String deptName(MeServer s, JSONObject u) throws Exception {
        JSONObject d = dept(s, u.optString("deptid"));
        return d != null ? d.getString("name") : u.optString("deptname");
    }

    /**
     * The largest "updated" of users and departments: the sync time handed to the client, at least 1
     * (the client sends 0 for "everything", so a later update must not send 0).
     */
    private static String time(MeServer s) throws Exception {
        long t = 1;
        for (String key : new String[] { "users", "departments" }) {
            JSONArray a = s.data.getJSONArray(key);
            for (int i = 0; i < a.length(); i++) {
                t = Math.max(t, a.getJSONObject(i).optLong("updated", 0));
            }
        }
        return String.valueOf(t);
    }

    /**
     * A missing or non-numeric header gives 0, which the handlers treat as a full download.
     */
    private static long random(HttpExchange ex) {
        try {
            return Long.parseLong(ex.getRequestHeaders().getFirst("random").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The account in the Des3 "uid" parameter; the request fails without it. */
    private static String uid(Map<String, String> p) throws Exception {
        return MeServer.des3Decode(str(p.get("uid")).replace(' ', '+'));
    }

    private static boolean contains(JSONArray a, String v) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            if (a.getString(i).equals(v)) {
                return true;
            }
        }
        return false;
    }

    private static String str(String v) {
        return v == null ? "" : v;
    }

    private static JSONObject kv(String key, String value) throws Exception {
        return new JSONObject().put("key", key).put("value", value);
    }

    private static String reply(JSONObject o) throws Exception {
        return MeServer.des3Encode(o.toString());
    }
}
