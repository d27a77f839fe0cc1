package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The light apps' paths. /MeOpen/mobile/getAppInfo gives the token's user data.json "apps" ("{base}"
 * in it becomes http://host:port of the request; the app store's light apps only once followed,
 * StoreApi.listed) with its md5, or result "1" (unchanged) when sig is that md5.
 * Pushed app messages wait per user (account; a uid that is a user's sipId or mobile maps to its
 * account) until /MeOpen/mobile/getPushInfo fetches them: type "single" the one with that idx, any
 * other type all not fetched yet; each item is {id: idx, text: Des3(message JSON), lightApp}.
 * /stub/pushAppMessage (account or uid, message = app-message JSON, optional lightApp=false) queues one
 * and tells the user's client over IM from sip:dalritra ({"idx":...}), as the real push does.
 * Under /MeOpen/lightapp/ are the apps themselves: callback (menu and typed-text callbacks; the reply
 * comes back as a pushed message; cmd=today pushes data.json "today"), welcome, notice (data.json
 * "notices", the NOTICE app's banners, "{base}" as above), page (the web
 * pages, with a script using the client's MeJsApi) and img/ (pictures). /trouble/mobile/loginLog/log.action
 * takes the usage log. Calls are kept in usageLog, callbacks, polls and lists for the tests.
 */
public class AppsApi {
    /** account → messages not fetched yet, in push order */
    private static final Map<String, List<JSONObject>> pending = new HashMap<String, List<JSONObject>>();
    /** idx → message, for "single" polls (also after it was fetched) */
    private static final Map<String, JSONObject> byIdx = new HashMap<String, JSONObject>();
    public static final List<Map<String, String>> usageLog = new ArrayList<Map<String, String>>();
    public static final List<Map<String, String>> callbacks = new ArrayList<Map<String, String>>();
    public static final List<Map<String, String>> polls = new ArrayList<Map<String, String>>();
    public static final List<Map<String, String>> lists = new ArrayList<Map<String, String>>();
    private static int nextIdx = 1;
    /** a 4x4 blue PNG for app logos, banner and message pictures */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mPQrjgKRwzEcQA/shaBsYBQPAAAAABJRU5ErkJggg==");

    static void register(final MeServer s) {
        s.on("/MeOpen/mobile/getAppInfo", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                record(lists, p);
                String account = CaApi.accountOfToken(str(p.get("token")));
                if (account == null) {
                    return new JSONObject().put("result", "2").put("description", "bad token").toString();
                }
                JSONArray all;
                synchronized (s.data) {
                    all = new JSONArray(s.data.getJSONArray("apps").toString().replace("{base}", base(ex)));
                }
                JSONArray body = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject app = all.getJSONObject(i);
                    if (StoreApi.listed(account, app.getString("appKey"))) {
                        body.put(app.put("md5", md5(app.toString())));
                    }
                }
                String md5 = md5(body.toString());
                if (md5.equals(p.get("sig"))) {
                    return new JSONObject().put("result", "1").put("md5", md5).toString();
                }
                return new JSONObject().put("result", "0").put("md5", md5).put("body", body).toString();
            }
        });
        s.on("/MeOpen/mobile/getPushInfo", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                record(polls, p);
                String account = account(s, str(p.get("uid")));
                if (account.isEmpty()) {
                    return new JSONObject().put("success", false).put("description", "no uid").toString();
                }
                JSONArray out = new JSONArray();
                synchronized (pending) {
                    List<JSONObject> q = pending.get(account);
                    if ("single".equals(p.get("type"))) {
                        JSONObject m = byIdx.get(str(p.get("idx")));
                        if (m != null && account.equals(m.optString("account"))) {
                            out.put(item(m));
                            if (q != null) {
                                q.remove(m);
                            }
                        }
                    } else if (q != null) {
                        for (JSONObject m : q) {
                            out.put(item(m));
                        }
                        q.clear();
                    }
                }
                return new JSONObject().put("success", true).put("description", "").put("body", out).toString();
            }
        });
        s.on("/stub/pushAppMessage", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                String to = p.containsKey("account") ? p.get("account") : str(p.get("uid"));
                String idx = push(s, account(s, to), new JSONObject(str(p.get("message"))),
                        !"false".equals(p.get("lightApp")));
                return new JSONObject().put("idx", idx).toString();
            }
        });
        // The OA app's menu / typed-text callbacks (hasUserInfo): the answer is pushed to the user.
        s.on("/MeOpen/lightapp/callback", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                record(callbacks, p);
                String account = account(s, str(p.get("userSipId")).isEmpty() ? str(p.get("userPhone")) : p.get("userSipId"));
                if (account.isEmpty()) {
                    return "no user";
                }
                String appKey = p.containsKey("appKey") ? p.get("appKey") : "OA";
                String cmd = str(p.get("cmd"));
                JSONObject m;
                if ("today".equals(cmd)) {
                    synchronized (s.data) {
                        m = new JSONObject(s.data.getJSONObject("today").toString());
                    }
                    m.put("appKey", appKey).put("msgId", UUID.randomUUID().toString().replace("-", ""));
                } else if ("sign".equals(cmd)) {
                    m = message(appKey, "apptext", "签到成功：" + str(p.get("addrStr")));
                } else {
                    m = message(appKey, "apptext", "收到：" + str(p.get("keyword")));
                }
                push(s, account, m, true);
                return "ok";
            }
        });
        s.on("/MeOpen/lightapp/welcome", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                record(callbacks, p);
                String account = account(s, str(p.get("userSipId")));
                if (!account.isEmpty()) {
                    push(s, account, message(p.containsKey("appKey") ? p.get("appKey") : "OA", "apptext",
                            "欢迎使用移动办公，" + str(p.get("userName"))), true);
                }
                return "ok";
            }
        });
        s.on("/MeOpen/lightapp/notice", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                if (str(p.get("token")).isEmpty()) {
                    return new JSONObject().put("result", "0").toString();
                }
                synchronized (s.data) {
                    return new JSONObject().put("result", "1").put("body",
                            new JSONArray(s.data.getJSONArray("notices").toString().replace("{base}", base(ex)))).toString();
                }
            }
        });
        s.on("/MeOpen/lightapp/page", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                String name = str(p.get("name"));
                String html = "<html><head><title>" + name + "</title><script>"
                        + "function onPicture(err, res) { document.getElementById('out').innerText = err ? err : JSON.stringify(res); }"
                        + "function pick() { MeJsApi.exec('getNativePicture', '{}', 'onPicture'); }"
                        + "function openApp(pkg, act) { MeJsApi.exec('openNativeApp', JSON.stringify({pkg: pkg, act: act}), 'onPicture'); }"
                        + "</script></head><body><h1>" + name + "</h1>"
                        + "<p>token=" + str(p.get("token")) + "</p><p>user=" + CaApi.accountOfToken(str(p.get("token"))) + "</p>"
                        + "<button onclick=\"pick()\">picture</button><p id=\"out\"></p></body></html>";
                MeServer.send(ex, 200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
                return null;
            }
        });
        s.on("/MeOpen/lightapp/img/", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                MeServer.send(ex, 200, PNG, "image/png");
                return null;
            }
        });
        s.on("/trouble/mobile/loginLog/log.action", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                record(usageLog, p);
                return "ok";
            }
        });
    }

    /** Queues a message for the account and tells its client by IM; returns the idx. */
    public static String push(MeServer s, String account, JSONObject message, boolean lightApp) throws Exception {
        String idx = queue(account, message, lightApp);
        announce(account, idx);
        return idx;
    }

    /** Queues a message for the account without telling its client (a poll of all pending fetches it); returns the idx. */
    public static String queue(String account, JSONObject message, boolean lightApp) throws Exception {
        synchronized (pending) {
            String idx = String.valueOf(nextIdx++);
            JSONObject m = new JSONObject().put("idx", idx).put("account", account)
                    .put("text", MeServer.des3Encode(message.toString())).put("lightApp", lightApp);
            byIdx.put(idx, m);
            List<JSONObject> q = pending.get(account);
            if (q == null) {
                pending.put(account, q = new ArrayList<JSONObject>());
            }
            q.add(m);
            return idx;
        }
    }

    /** Tells the account's client by IM, as the push does, of an idx (again). */
    public static void announce(String account, String idx) throws Exception {
        ImApi.deliver("sip:dalritra", account, new JSONObject().put("idx", idx).toString());
    }

    private static JSONObject item(JSONObject m) throws Exception {
        return new JSONObject().put("id", m.getString("idx")).put("text", m.getString("text"))
                .put("lightApp", m.getBoolean("lightApp"));
    }

    /** The account of the user whose account, sipId or mobile is uid (uid itself if none). */
    private static String account(MeServer s, String uid) throws Exception {
        if (uid == null || uid.isEmpty()) {
            return "";
        }
        synchronized (s.data) {
            JSONArray users = s.data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (uid.equals(u.optString("account")) || uid.equals(u.optString("sipId")) || uid.equals(u.optString("mobile"))) {
                    return u.optString("account");
                }
            }
        }
        return uid;
    }

    private static JSONObject message(String appKey, String type, String title) throws Exception {
        return new JSONObject().put("appKey", appKey).put("msgId", UUID.randomUUID().toString().replace("-", ""))
                .put("msgType", type).put("title", title);
    }

    private static void record(List<Map<String, String>> log, Map<String, String> p) {
        synchronized (log) {
            log.add(new HashMap<String, String>(p));
        }
    }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "127.0.0.1:" + MeServer.PORT : host);
    }

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }
}
