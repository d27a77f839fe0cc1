package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The app store's paths (com.lornerex). POST /appstore/mobile/call.action with form fields
 * serviceCode and inputXml ({@code <root><baseInfo><account/>..</baseInfo><recordInfo>..</recordInfo></root>},
 * map entries as attributes: {@code <app appId="<package>" appVersion="<versionCode>"/>}) answers
 * {@code <root><baseInfo><isLegal/><success/><errorMessage/>[<aveScore/>]</baseInfo><recordInfo>..</recordInfo></root>}
 * for NAPP001 (apps, paged, optional categoryValue), 003 (banners), 004/005 (updates for the
 * installed packages), 006 (follow a light app), 007 (categories), 008 (review), 009 (comments,
 * paged), 010 (store apps among the installed packages plus followed light apps), 011 (download
 * count +1). GET /appstore/<appLogoUrl|appImgPath|recommendImgPath> gives a PNG (404 for a path
 * that no app names) and
 * /appstore/<appPackagePath> the app's file (appSize MB of fixed bytes), with Range resumption.
 * Data: data.json "store" {categories [{categoryValue, categoryName}], apps [{appId, appName,
 * appType nativeApp|lightApp, category, appLogoUrl, appPackagePath, appPackageName, appScore,
 * scoreCount, appSize, appVersion, appVersionName, appHitsNum, appDescription, appImgPath,
 * optional recommendImgPath/recommendTitle}], comments {appId: [{userName, comment, commentTime}]},
 * followed {account: [appId]}}. A store light app's appId is the appKey of a light app in "apps";
 * AppsApi's app list shows it only to the accounts that follow it (see listed).
 */
public class StoreApi {

    /** Followed store light apps per account (the account in the request's baseInfo). */
    private static final Map<String, Set<String>> followed = new HashMap<String, Set<String>>();
    /** appIds of the store's light apps. */
    private static final Set<String> storeLightApps = new HashSet<String>();

    /** 1x1 PNG served for every store image. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * For AppsApi's light-app list: false when appKey is a store light app that the account (the
     * users[].account of the token's user) does not follow; true for every other app.
     */
    static boolean listed(String account, String appKey) {
        synchronized (followed) {
            if (!storeLightApps.contains(appKey)) {
                return true;
            }
            Set<String> set = followed.get(account == null ? "" : account);
            return set != null && set.contains(appKey);
        }
    }

    static void register(final MeServer s) throws Exception {
        final JSONObject store = s.data.getJSONObject("store");
        synchronized (followed) {
            followed.clear();
            storeLightApps.clear();
            JSONArray apps = store.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                if ("lightApp".equals(apps.getJSONObject(i).getString("appType"))) {
                    storeLightApps.add(apps.getJSONObject(i).getString("appId"));
                }
            }
            JSONObject f = store.optJSONObject("followed");
            if (f != null) {
                for (java.util.Iterator<String> it = f.keys(); it.hasNext();) {
                    String account = it.next();
                    Set<String> set = new HashSet<String>();
                    JSONArray ids = f.getJSONArray(account);
                    for (int i = 0; i < ids.length(); i++) {
                        set.add(ids.getString(i));
                    }
                    followed.put(account, set);
                }
            }
        }
        s.on("/appstore/mobile/call.action", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (s.data) {
                    return call(s, store, str(p.get("serviceCode")), p.get("inputXml"));
                }
            }
        });
        s.on("/appstore/", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                String path = ex.getRequestURI().getPath().substring("/appstore/".length());
                JSONObject app;
                boolean image;
                synchronized (s.data) {
                    app = find(store, "appPackagePath", path);
                    image = !path.isEmpty() && named(store, path);
                }
                if (app != null && !path.isEmpty()) {
                    sendFile(ex, apk(app), "application/vnd.android.package-archive");
                } else if (image) {
                    MeServer.send(ex, 200, PNG, "image/png");
                } else {
                    MeServer.send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                }
                return null;
            }
        });
    }

    /** The app's file: round(appSize MB) bytes, the same on every request. */
    private static byte[] apk(JSONObject app) {
        int len = (int) Math.round(Double.parseDouble(app.optString("appSize", "0")) * 1048576);
        byte[] b = new byte[len];
        int seed = app.optString("appId").hashCode();
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    /** The Range header of the last app-file request (null when it had none). */
    public static volatile String lastRange;
    /** When set (> 0), the next app-file reply breaks off after that many bytes, as a dropped connection. */
    public static volatile int cutAfter;

    /**
     * 200 with the whole body, or 206 from the offset of "Range: bytes=N-[M]"; 416 past the end.
     * The body goes out at about 512 KB/s, as over a mobile network, so a download can be paused.
     */
    private static void sendFile(HttpExchange ex, byte[] body, String type) throws Exception {
        String range = ex.getRequestHeaders().getFirst("Range");
        lastRange = range;
        int start = 0, end = body.length - 1, code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(se[0].trim());
            end = se.length > 1 && !se[1].trim().isEmpty() ? Math.min(Integer.parseInt(se[1].trim()), end) : end;
            if (start >= body.length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                MeServer.send(ex, 416, new byte[0], type);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            code = 206;
        }
        int stop = cutAfter > 0 ? Math.min(end + 1, start + cutAfter) : end + 1;
        cutAfter = 0;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, end + 1 - start);
        java.io.OutputStream out = ex.getResponseBody();
        try {
            for (int i = start; i < stop; i += 16384) {
                out.write(body, i, Math.min(16384, stop - i));
                out.flush();
                Thread.sleep(30);
            }
            if (stop == end + 1) {
                out.close(); // else MeServer's close of the exchange drops the connection
            }
        } catch (java.io.IOException e) {
            // the client stopped reading (paused)
        }
    }

    private static String call(MeServer s, JSONObject store, String code, String inputXml) throws Exception {
        Element record = null;
        String account = "";
        if (inputXml != null) {
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(inputXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                record = child(root, "recordInfo");
                account = text(child(root, "baseInfo"), "account");
            } catch (Exception e) {
                return fail("0", "bad inputXml: " + e.getMessage());
            }
        } else if (!"NAPP007".equals(code)) {
            return fail("0", "inputXml missing");
        }
        StringBuilder out = new StringBuilder();
        JSONArray apps = store.getJSONArray("apps");
        if ("NAPP001".equals(code) || "NAPP010".equals(code)) {
            Map<String, String> installed = installed(record);
            String category = text(record, "categoryValue");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject a = apps.getJSONObject(i);
                boolean light = "lightApp".equals(a.getString("appType"));
                if ("NAPP010".equals(code) ? (light ? isFollowed(account, a) : installed.containsKey(a.optString("appPackageName")))
                        : (category.isEmpty() || category.equals(a.optString("category")))) {
                    list.add(a);
                }
            }
            int page = num(text(record, "currentPage"), 1), size = num(text(record, "pageSize"), 10);
            out.append("<appList>");
            for (int i = Math.max(0, (page - 1) * size); i < list.size() && i < page * size; i++) {
                out.append(app("app", list.get(i), account, true));
            }
            out.append("</appList>");
        } else if ("NAPP003".equals(code)) {
            out.append("<appList>");
            for (int i = 0; i < apps.length(); i++) {
                if (apps.getJSONObject(i).has("recommendImgPath")) {
                    out.append(app("appBaseInfo", apps.getJSONObject(i), account, true));
                }
            }
            out.append("</appList>");
        } else if ("NAPP004".equals(code) || "NAPP005".equals(code)) {
            List<JSONObject> updates = updates(apps, installed(record));
            if ("NAPP005".equals(code)) {
                out.append(el("appNum", String.valueOf(updates.size())));
            } else {
                out.append("<appList>");
                for (JSONObject a : updates) {
                    out.append(app("app", a, account, false));
                }
                out.append("</appList>");
            }
        } else if ("NAPP006".equals(code)) {
            JSONObject a = find(store, "appId", text(record, "appId"));
            if (a == null || !"lightApp".equals(a.getString("appType"))) {
                return fail("1", "no such light app: " + text(record, "appId"));
            }
            boolean follow = "1".equals(text(record, "isFocus"));
            synchronized (followed) {
                Set<String> set = followed.get(account);
                if (set == null) {
                    followed.put(account, set = new HashSet<String>());
                }
                if (follow ? set.add(a.getString("appId")) : set.remove(a.getString("appId"))) {
                    a.put("appHitsNum", String.valueOf(Math.max(0, num(a.optString("appHitsNum"), 0) + (follow ? 1 : -1))));
                }
            }
            out.append(el("appId", a.getString("appId"))).append(el("focusStatus", follow ? "1" : "0"));
        } else if ("NAPP007".equals(code)) {
            JSONArray cats = store.getJSONArray("categories");
            out.append("<categoryList>");
            for (int i = 0; i < cats.length(); i++) {
                out.append("<category>").append(el("categoryValue", cats.getJSONObject(i).getString("categoryValue")))
                        .append(el("categoryName", cats.getJSONObject(i).getString("categoryName"))).append("</category>");
            }
            out.append("</categoryList>");
        } else if ("NAPP008".equals(code)) {
            JSONObject a = find(store, "appId", text(record, "appId"));
            String comment = text(record, "comment");
            int score = num(text(record, "score"), -1);
            if (a == null || comment.trim().isEmpty() || score < 0 || score > 5) {
                return fail("1", a == null ? "no such app" : "comment and a score 0..5 are required");
            }
            JSONObject user = ContactsApi.user(s, account);
            comments(store, a.getString("appId")).put(new JSONObject()
                    .put("userName", user != null ? user.optString("username") : account)
                    .put("comment", comment)
                    .put("commentTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
            int count = a.optInt("scoreCount", 0);
            int average = (int) Math.round((num(a.optString("appScore"), 0) * (double) count + score) / (count + 1));
            a.put("appScore", String.valueOf(average)).put("scoreCount", count + 1);
            return reply(el("aveScore", String.valueOf(average)), "");
        } else if ("NAPP009".equals(code)) {
            JSONObject a = find(store, "appId", text(record, "appId"));
            if (a == null) {
                return fail("1", "no such app");
            }
            JSONArray all = comments(store, a.getString("appId"));
            int page = num(text(record, "currentPage"), 1), size = num(text(record, "pageSize"), 5);
            out.append(el("commentCount", String.valueOf(all.length()))).append("<commentList>");
            for (int i = Math.max(0, (page - 1) * size); i < all.length() && i < page * size; i++) {
                JSONObject c = all.getJSONObject(all.length() - 1 - i);
                out.append("<comment>").append(el("userName", c.optString("userName")))
                        .append(el("comment", c.optString("comment")))
                        .append(el("commentTime", c.optString("commentTime"))).append("</comment>");
            }
            out.append("</commentList>");
        } else if ("NAPP011".equals(code)) {
            JSONObject a = find(store, "appId", text(record, "appId"));
            if (a == null) {
                return fail("1", "no such app");
            }
            a.put("appHitsNum", String.valueOf(num(a.optString("appHitsNum"), 0) + 1));
        } else {
            return fail("0", "unknown serviceCode " + code);
        }
        return reply("", out.toString());
    }

    /** The installed packages of the request: app elements' appId (package) to appVersion. */
    private static Map<String, String> installed(Element record) {
        Map<String, String> m = new HashMap<String, String>();
        for (Node n = record == null ? null : record.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "app".equals(n.getNodeName())) {
                m.put(((Element) n).getAttribute("appId"), ((Element) n).getAttribute("appVersion"));
            }
        }
        return m;
    }

    /** Native store apps installed with a lower versionCode than the store's. */
    private static List<JSONObject> updates(JSONArray apps, Map<String, String> installed) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            String have = installed.get(a.optString("appPackageName"));
            if ("nativeApp".equals(a.getString("appType")) && have != null
                    && num(have, Integer.MAX_VALUE) < num(a.optString("appVersion"), 0)) {
                list.add(a);
            }
        }
        return list;
    }

    private static boolean isFollowed(String account, JSONObject a) {
        synchronized (followed) {
            Set<String> set = followed.get(account);
            return set != null && set.contains(a.optString("appId"));
        }
    }

    /** One app element; NAPP004's entries leave out appType and focusFlag. */
    private static String app(String tag, JSONObject a, String account, boolean full) throws Exception {
        boolean light = "lightApp".equals(a.getString("appType"));
        StringBuilder b = new StringBuilder("<").append(tag).append('>')
                .append(el("appId", a.getString("appId"))).append(el("appName", a.optString("appName")));
        if (full) {
            b.append(el("appType", a.getString("appType")));
        }
        b.append(el("appLogoUrl", a.optString("appLogoUrl"))).append(el("appPackagePath", a.optString("appPackagePath")))
                .append(el("appScore", a.optString("appScore"))).append(el("appSize", a.optString("appSize")))
                .append(el("appVersion", a.optString("appVersion"))).append(el("appVersionName", a.optString("appVersionName")))
                .append(el("appHitsNum", a.optString("appHitsNum"))).append(el("appDescription", a.optString("appDescription")));
        if (full) {
            b.append(el("focusFlag", light && isFollowed(account, a) ? "1" : "0"));
        }
        b.append(el("appImgPath", a.optString("appImgPath"))).append(el("appPackageName", a.optString("appPackageName")));
        if ("appBaseInfo".equals(tag)) {
            b.append(el("recommendImgPath", a.optString("recommendImgPath")))
                    .append(el("recommendTitle", a.optString("recommendTitle")));
        }
        return b.append("</").append(tag).append('>').toString();
    }

    private static JSONArray comments(JSONObject store, String appId) throws Exception {
        JSONObject all = store.optJSONObject("comments");
        if (all == null) {
            store.put("comments", all = new JSONObject());
        }
        if (!all.has(appId)) {
            all.put(appId, new JSONArray());
        }
        return all.getJSONArray(appId);
    }

    /** Whether an app's logo, screenshot list or banner names this image path. */
    private static boolean named(JSONObject store, String path) throws Exception {
        JSONArray apps = store.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            String names = "," + a.optString("appLogoUrl") + "," + a.optString("appImgPath") + ","
                    + a.optString("recommendImgPath") + ",";
            if (names.contains("," + path + ",")) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject find(JSONObject store, String key, String value) throws Exception {
        JSONArray apps = store.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).optString(key).equals(value)) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    private static String reply(String baseExtra, String record) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><baseInfo><isLegal>1</isLegal><success>1</success>"
                + "<errorMessage></errorMessage>" + baseExtra + "</baseInfo><recordInfo>" + record + "</recordInfo></root>";
    }

    private static String fail(String isLegal, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><baseInfo>" + el("isLegal", isLegal)
                + "<success>0</success>" + el("errorMessage", message) + "</baseInfo><recordInfo></recordInfo></root>";
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent();
    }

    private static int num(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }
}
