package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

/**
 * Stand-in for the enterprise server (the CA and the MeOpen/app-store/IM-relay services) that the
 * client talks to: a small HTTP server on 127.0.0.1, answering from the plain data file
 * stubs/stubserver/data.json. Each area registers its paths in its own class (CaApi, ContactsApi,
 * AppsApi, ScheduleApi, StoreApi, ImApi). Started by `mvn -q exec:java` (see README) and by the tests.
 */
public class MeServer {
    /** 38092, the app's default port; a test run may choose another (-Dstub.port) to run beside others. */
    public static final int PORT = Integer.getInteger("stub.port", 38092);
    /** Des3 key and IV: the same as the client's com.dalritra.android.ca2.Des3. */
    static final String DES3_KEY = "me-client-des3-shared-24";
    static final String DES3_IV = "01234567";

    public interface Handler {
        /** Returns the reply body; params hold the query and the form body. */
        String handle(Map<String, String> params, HttpExchange ex) throws Exception;
    }

    private static MeServer running;
    public final JSONObject data;
    private final HttpServer http;

    private MeServer(JSONObject data) throws Exception {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        CaApi.register(this);
        ContactsApi.register(this);
        AppsApi.register(this);
        ScheduleApi.register(this);
        StoreApi.register(this);
        ImApi.register(this);
        ScreensApi.register(this);
        http.start();
    }

    /** Starts the server once for this JVM; false if the port is taken (a server already runs). */
    public static synchronized boolean start() throws Exception {
        if (running != null) return true;
        try {
            running = new MeServer(new JSONObject(new String(
                    Files.readAllBytes(Paths.get("stubs/stubserver/data.json")), StandardCharsets.UTF_8)));
            return true;
        } catch (BindException e) {
            return false;
        }
    }

    public static MeServer get() {
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on http://127.0.0.1:" + PORT);
    }

    /** Registers a path; the reply is sent as UTF-8 text. */
    public void on(String path, final Handler h) {
        http.createContext(path, new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    String body = h.handle(params(ex), ex);
                    if (body != null) send(ex, 200, body.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    try { send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain"); } catch (Exception ignored) { }
                } finally {
                    ex.close();
                }
            }
        });
    }

    public static void send(HttpExchange ex, int code, byte[] body, String type) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** The query's and the url-encoded form body's parameters, decoded once. */
    static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), p);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        ex.setAttribute("body", buf.toByteArray());
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) return p;
        if (body.contains("=")) parse(body, p);
        else if (!body.isEmpty()) p.put("", body);
        return p;
    }

    private static void parse(String s, Map<String, String> p) throws Exception {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static Cipher des3(int mode) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(DES3_KEY.getBytes("UTF-8"))),
                new IvParameterSpec(DES3_IV.getBytes("UTF-8")));
        return c;
    }

    public static String des3Encode(String plain) throws Exception {
        return java.util.Base64.getEncoder().encodeToString(des3(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")));
    }

    public static String des3Decode(String text) throws Exception {
        return new String(des3(Cipher.DECRYPT_MODE).doFinal(java.util.Base64.getMimeDecoder().decode(text)), "UTF-8");
    }
}
