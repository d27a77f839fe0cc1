package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The stub server's paths for the screens area (see MeServer): the client version check and the
 * feedback page. The newest version comes from data.json's "version" key.
 */
class ScreensApi {
    /** Feedback texts sent through the feedback page, newest last. */
    static final List<String> feedback = new ArrayList<String>();

    static void register(final MeServer s) {
        // Plain JSON {v, t, url, compulsory}; v is the newest versionCode.
        s.on("/MeOpen/mobile/getVersion", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                return s.data.getJSONObject("version").toString();
            }
        });
        // GET: the form (token = a sub-token the CA issued); POST content=...: stores the text and thanks.
        s.on("/MeOpen/mobile/getFeedback", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                String token = p.get("token");
                String page;
                if (token == null || CaApi.accountOfToken(token) == null) {
                    page = "<p>token required</p>";
                } else if (p.containsKey("content")) {
                    synchronized (feedback) {
                        feedback.add(p.get("content"));
                    }
                    page = "<p id=\"done\">Thank you for your feedback.</p>";
                } else {
                    page = "<form method=\"post\" action=\"/MeOpen/mobile/getFeedback?token=" + token + "\">"
                            + "<textarea name=\"content\"></textarea><input type=\"submit\" value=\"Send\"/></form>";
                }
                MeServer.send(ex, 200, ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8),
                        "text/html; charset=utf-8");
                return null;
            }
        });
    }
}
