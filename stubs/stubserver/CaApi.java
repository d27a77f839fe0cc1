package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The CA (sign-in service) paths. /OpenCA/getBootToken checks an account's password (RSA-encrypted
 * by the client with the public half of the key below, sent as hex) against data.json "users", or
 * signs in the user of a chinaMobileToken (a sub-token issued here or a user's "ssoToken"), and
 * issues a boot token; /OpenCA/refreshBootToken trades a valid boot token for a new one;
 * /OpenCA/getSubToken issues a sub-token for a valid boot token. These replies are Des3 JSON with
 * "state": 0 ok, 1 boot token unknown or expired, 4 wrong account or password, 7 password not
 * decryptable. A boot token lives stub.bootTokenSeconds (default one day, read at each check); the one named by
 * stub.expiredBootToken counts as expired.
 * /OpenCA/editNote stores a user's signature (plain JSON reply), /OpenCA/editPhoto a user's head
 * picture, served at /MeOpen/portrait/<account>_head_60.jpg and _head_160.jpg.
 */
class CaApi {
    /** The private half (PKCS#8 DER, Base64) of the key whose public half the client holds. */
    private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBALfw988f6ZS04cOgtxPAuTm2zNIzlHcuvEIYt6PvwGMn6wihIuZY4BpxB7OkI5ysQ76Vj+ViyG3DE1c81HyX+huiOPIf/3lUULU9OcxwtF2P0q7k3UuWL4g/7EOnExi6dZiiGaDizfCM0JZx08u39HhY5RrxiR+LU3Mfn4cpAVe5AgMBAAECgYBdyQAg3E2VY7CktSIDcUU/twOxvVjad7rHHKEtdgWqyOSebsJDnlcNREo//tWlgXO9Dbbjpz04Mbl/xmU07aw4Y0wOxhdz1BOYf2nrGMcFXpgOv909sCtlNmKYdVrPpvHUntkaI10nnV8UY1nMZjun+lEmSqVPxefZTouXNqAzgQJBAOEdFdnS+uL7hDUohUeEZzqHNRgv6i5dDDElo99+713xqG+87OFExvFAD4HQGwGjAabDKlNlgiiGUHwKg25+h+kCQQDRLb3AKW4W70cG3oDKfl+xgIrggyPQVBJF7EHeXmz3SKqqdjEx0IrY/qDj+DNKObpAtQP6rqHbwnwM2SHllj9RAkAXQDrOicUSBqpsFyhU767905M/UUudyEyHEv0vC1xL1rbv+5J33fOyXUx8uvLfI2f7QnMvs+9SojTT6v4SPo1pAkEAmw1/4OgU7bUx/fqClxbz0fxJdUBgFLWs0d3duXpe5TIdJ7vynU1LDqw4EKPTSQrfb8V+DJzT57UTBOcShD9J8QJBAI9JxdzrVeaiWrtvw9ZxsLqmUe7vbNXE/81u3Uhqek1V/okKKYwP+Kt/geQFThkjToeHtc8N2kH1JrX+WmhycHI=";

    /** boot token → {account, issue time} */
    private static final Map<String, Object[]> bootTokens = new HashMap<String, Object[]>();
    /** sub-token → account */
    private static final Map<String, String> subTokens = new HashMap<String, String>();
    /** account → head picture (JPEG) */
    private static final Map<String, byte[]> photos = new HashMap<String, byte[]>();

    static void register(final MeServer s) {
        s.on("/OpenCA/getBootToken", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                JSONObject user;
                String token = str(p.get("chinaMobileToken"));
                if (!token.isEmpty()) {
                    user = userOfToken(s, token);
                    if (user == null) {
                        return refused(1);
                    }
                } else {
                    String password;
                    try {
                        password = decrypt(str(p.get("encodePass")));
                    } catch (Exception e) {
                        return refused(7);
                    }
                    user = user(s, str(p.get("clientId")));
                    if (user == null || !password.equals(user.optString("password"))) {
                        return refused(4);
                    }
                }
                return signedIn(s, user, ex);
            }
        });
        s.on("/OpenCA/refreshBootToken", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                String account = bootAccount(p.get("bootToken"));
                JSONObject user = account == null ? null : user(s, account);
                if (user == null) {
                    return refused(1);
                }
                synchronized (bootTokens) {
                    bootTokens.remove(p.get("bootToken"));
                }
                return signedIn(s, user, ex);
            }
        });
        s.on("/OpenCA/getSubToken", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                String account = bootAccount(p.get("bootToken"));
                JSONObject reply = new JSONObject();
                if (account == null) {
                    reply.put("state", "1").put("message", "登录已过期，请重新登录").put("subToken", "");
                } else {
                    String sub = newToken();
                    synchronized (subTokens) {
                        subTokens.put(sub, account);
                    }
                    reply.put("state", "0").put("message", "").put("subToken", sub);
                }
                return MeServer.des3Encode(reply.toString());
            }
        });
        // note: the client URL-encodes it twice before the form encodes it once more
        s.on("/OpenCA/editNote", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                synchronized (s.data) {
                    JSONObject user = ContactsApi.user(s, str(p.get("account")));
                    if (user == null) {
                        return new JSONObject().put("state", "fail").toString();
                    }
                    user.put("note", URLDecoder.decode(URLDecoder.decode(str(p.get("note")), "UTF-8"), "UTF-8"));
                    return new JSONObject().put("state", "success").toString();
                }
            }
        });
        // multipart/form-data upload; the picture is the part with a filename
        s.on("/OpenCA/editPhoto", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                String account = str(p.get("account"));
                byte[] picture = filePart(ex);
                if (user(s, account) == null || picture == null) {
                    return new JSONObject().put("state", "fail").toString();
                }
                synchronized (photos) {
                    photos.put(account, picture);
                }
                return new JSONObject().put("state", "success").toString();
            }
        });
        s.on("/MeOpen/portrait/", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                String name = ex.getRequestURI().getPath().substring("/MeOpen/portrait/".length());
                int i = name.indexOf("_head_");
                byte[] picture;
                synchronized (photos) {
                    picture = i < 0 ? null : photos.get(name.substring(0, i));
                }
                if (picture == null) {
                    MeServer.send(ex, 404, new byte[0], "text/plain");
                } else {
                    MeServer.send(ex, 200, picture, "image/jpeg");
                }
                return null;
            }
        });
    }

    /**
     * The account that token (a sub-token or a valid boot token issued here) belongs to; null if
     * unknown.
     */
    static String accountOfToken(String token) {
        synchronized (subTokens) {
            if (subTokens.containsKey(token)) {
                return subTokens.get(token);
            }
        }
        return bootAccount(token);
    }

    /** The account of a boot token that is known and not expired, else null. */
    private static String bootAccount(String token) {
        synchronized (bootTokens) {
            Object[] t = bootTokens.get(token);
            if (t == null) {
                return null;
            }
            long ttl = Long.getLong("stub.bootTokenSeconds", 24 * 3600L) * 1000;
            boolean expired = token.equals(System.getProperty("stub.expiredBootToken"));
            return !expired && System.currentTimeMillis() - (Long) t[1] < ttl ? (String) t[0] : null;
        }
    }

    /** The user of a chinaMobileToken: the owner of a sub-token issued here, or of an ssoToken. */
    private static JSONObject userOfToken(MeServer s, String token) throws Exception {
        String account;
        synchronized (subTokens) {
            account = subTokens.get(token);
        }
        synchronized (s.data) {
            if (account != null) {
                return user(s, account);
            }
            JSONArray users = s.data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (token.equals(users.getJSONObject(i).optString("ssoToken"))) {
                    return user(s, users.getJSONObject(i).optString("account"));
                }
            }
        }
        return null;
    }

    /** The user with account, null if none or removed (state 3). */
    private static JSONObject user(MeServer s, String account) throws Exception {
        synchronized (s.data) {
            JSONObject u = ContactsApi.user(s, account);
            return u == null || u.optInt("state", 1) == 3 ? null : u;
        }
    }

    /** Issues a boot token for user and answers with it and the user's profile. */
    private static String signedIn(MeServer s, JSONObject user, HttpExchange ex) throws Exception {
        String token = newToken();
        String account = user.getString("account");
        synchronized (bootTokens) {
            bootTokens.put(token, new Object[] { account, System.currentTimeMillis() });
        }
        String deptid = user.optString("deptid");
        String deptname = user.optString("deptname");
        synchronized (s.data) {
            JSONArray depts = s.data.getJSONArray("departments");
            for (int i = 0; deptname.isEmpty() && i < depts.length(); i++) {
                if (deptid.equals(depts.getJSONObject(i).optString("id"))) {
                    deptname = depts.getJSONObject(i).optString("name");
                }
            }
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        JSONObject reply = new JSONObject().put("state", "0").put("tokenCode", token)
                .put("account", account).put("mobile", user.optString("mobile")).put("password", "")
                .put("username", user.optString("username")).put("address", user.optString("address"))
                .put("deptname", deptname).put("deptid", deptid).put("email", user.optString("email"))
                .put("telephone", user.optString("telephone"))
                .put("portralurl", "http://" + host + "/MeOpen/portrait/" + account + "_head_160.jpg");
        return MeServer.des3Encode(reply.toString());
    }

    /** A refusal with state (the client shows its message for the state). */
    private static String refused(int state) throws Exception {
        return MeServer.des3Encode(new JSONObject().put("state", String.valueOf(state)).put("tokenCode", "null")
                .put("account", "").put("mobile", "").put("password", "").toString());
    }

    private static String decrypt(String hex) throws Exception {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        return new String(c.doFinal(b), StandardCharsets.UTF_8);
    }

    /** The content of the multipart request's file part, or null. */
    private static byte[] filePart(HttpExchange ex) throws Exception {
        Object raw = ex.getAttribute("body");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!(raw instanceof byte[]) || b < 0) {
            return null;
        }
        byte[] body = (byte[]) raw;
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the bytes
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(b + "boundary=".length()).replace("\"", "").trim();
        for (int at = text.indexOf(boundary); at >= 0; ) {
            int next = text.indexOf("\r\n" + boundary, at + boundary.length());
            int head = text.indexOf("\r\n\r\n", at);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            if (text.substring(at, head).contains("filename=")) {
                byte[] out = new byte[next - head - 4];
                System.arraycopy(body, head + 4, out, 0, out.length);
                return out;
            }
            at = next + 2;
        }
        return null;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String str(String v) {
        return v == null ? "" : v;
    }
}
