package com.dalritra.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalritra.android.me.browser.ActivityBrowser;
import com.dalritra.android.me.browser.MeJsApi;
import com.dalritra.android.me.browser.MeWebView;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.ActivityAboutMe;
import com.dalritra.android.me.ui.ActivityServiceIM;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

import stubserver.AppsApi;
import stubserver.MeServer;

/**
 * The built-in browser and its JS API from the program's start: a newweb app from the apps grid,
 * an action link in an app message, More's feedback row. The WebView runs no page under Robolectric, so
 * the test plays its part: it fetches the URL the browser loads from the stub server, reports the load
 * to the browser's clients, and calls MeJsApi as the page's script does (from the JS bridge thread);
 * what reaches the page's callback is the script the browser then loads.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private final UserDriver u = new UserDriver();
    private static final String PAGE = "http://" + UserDriver.SERVER + "/MeOpen/lightapp/page";

    /** From the grid: token into the URL's query, title, spinner and bar, Back through history, share. */
    @Test
    public void newwebAppFromGrid() throws Exception {
        u.login(0);
        u.click(R.id.main_tab_apps);
        u.tap("移动办公");
        ActivityBrowser b = u.next(ActivityBrowser.class, 5000);
        MeWebView w = (MeWebView) u.view(R.id.browser_web);
        String url = loading(w);
        assertTrue(url, url.matches(Pattern.quote(PAGE) + "\\?token=\\w+&name=oa&appKey=OA"));
        assertEquals("移动办公", text(R.id.titleBar_title));
        ShadowWebView s = shadowOf(w);
        s.pushEntryToHistory(url);
        s.getWebViewClient().onPageStarted(w, url, null);
        s.getWebChromeClient().onProgressChanged(w, 40);
        ProgressBar bar = (ProgressBar) u.view(R.id.progress_horizontal);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, u.view(android.R.id.progress).getVisibility());
        assertTrue(get(url).contains("<p>user=zhangsan</p>"));
        s.getWebChromeClient().onReceivedTitle(w, "oa");
        s.getWebViewClient().onPageFinished(w, url);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, u.view(android.R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, u.view(R.id.titleBar_share).getVisibility());
        assertEquals("移动办公", text(R.id.titleBar_title));
        s.pushEntryToHistory(PAGE + "?name=detail"); // a link followed on the page
        u.key(KeyEvent.KEYCODE_BACK);
        assertSame(b, u.current());
        assertEquals(url, w.getUrl());
        u.key(KeyEvent.KEYCODE_BACK);
        assertTrue(b.isFinishing());

        u.tap("经营数据"); // shareable, no title of its own
        u.next(ActivityBrowser.class, 5000);
        w = (MeWebView) u.view(R.id.browser_web);
        url = loaded(w);
        assertEquals(w.getTitle(), text(R.id.titleBar_title));
        u.click(R.id.titleBar_share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** From a message's action link: a URL without a query gets ?token=, titleStyle none hides the bar. */
    @Test
    public void actionLinkInMessage() throws Exception {
        u.login(0);
        u.click(R.id.main_tab_message);
        AppsApi.push(MeServer.get(), "zhangsan", new JSONObject().put("appKey", "OA").put("msgId", "b1")
                .put("msgType", "appmessage").put("title", "报销提醒").put("body", new JSONArray().put(new JSONObject()
                        .put("type", "text").put("params", new JSONArray().put(new JSONObject().put("key", "text")
                                .put("value", "请看 <action type=\"newweb\" url=\"page\" serverBase=\"defaultServer\" "
                                        + "titleStyle=\"none\">报销单</action>"))))), true);
        u.waitFor("报销提醒", 15000);
        u.tap("移动办公");
        u.next(ActivityServiceIM.class, 5000);
        u.waitFor("报销单", 5000);
        u.tap("报销单");
        u.next(ActivityBrowser.class, 5000);
        String url = loading((MeWebView) u.view(R.id.browser_web));
        assertTrue(url, url.matches(Pattern.quote(PAGE) + "\\?token=\\w+"));
        assertTrue(get(url).contains("<p>user=zhangsan</p>"));
        assertEquals(View.GONE, u.view(R.id.titleBar).getVisibility());
    }

    /** From More's feedback row: the server's feedback page with the user's sub-token. */
    @Test
    public void feedbackFromMore() throws Exception {
        u.login(0);
        u.click(R.id.main_tab_more);
        u.click(R.id.start_appstore);
        u.next(ActivityBrowser.class, 10000);
        String url = loaded((MeWebView) u.view(R.id.browser_web));
        assertTrue(url, url.matches("http://" + Pattern.quote(UserDriver.SERVER) + "/MeOpen/mobile/getFeedback\\?token=\\w+"));
        assertTrue(get(url).contains("<textarea name=\"content\">"));
    }

    /** The page picks a picture (its row reaches the callback) and opens a native screen with extras. */
    @Test
    public void jsApi() throws Exception {
        gallery();
        ActivityBrowser b = openOa();
        MeWebView w = (MeWebView) u.view(R.id.browser_web);
        js(w, "getNativePicture", "{}", "onPicture");
        ShadowActivity.IntentForResult pick = shadowOf(b).getNextStartedActivityForResult();
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        shadowOf(b).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/7")));
        u.idle(100);
        Matcher m = Pattern.compile("javascript:onPicture\\(null,(.*)\\)").matcher(shadowOf(w).getLastLoadedUrl());
        assertTrue(shadowOf(w).getLastLoadedUrl(), m.matches());
        JSONObject row = new JSONObject(m.group(1));
        assertEquals("7", row.getString("_id"));
        assertEquals("a.png", row.getString("_display_name"));

        js(w, "openNativeApp", new JSONObject().put("pkg", b.getPackageName()).put("act", ActivityAboutMe.class.getName())
                .put("params", new JSONArray().put(new JSONObject().put("key", "from").put("value", "oa"))).toString(), "onApp");
        assertEquals("javascript:onApp(null,null)", shadowOf(w).getLastLoadedUrl());
        assertEquals("oa", u.next(ActivityAboutMe.class, 5000).getIntent().getStringExtra("from"));
    }

    /** The JS API's errors reach the page's callback: a cancelled pick, an unknown method, bad parameters. */
    @Test
    public void jsApiErrors() throws Exception {
        ActivityBrowser b = openOa();
        MeWebView w = (MeWebView) u.view(R.id.browser_web);
        js(w, "getNativePicture", "{}", "onPicture");
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        u.idle(100);
        assertEquals("javascript:onPicture(\"cancel\",null)", shadowOf(w).getLastLoadedUrl());
        js(w, "getNativeVideo", "{}", "onVideo");
        assertEquals("javascript:onVideo(\"no method getNativeVideo\",null)", shadowOf(w).getLastLoadedUrl());
        js(w, "openNativeApp", "[1]", "onApp");
        assertEquals("javascript:onApp(\"params is not a json object\",null)", shadowOf(w).getLastLoadedUrl());
    }

    private ActivityBrowser openOa() throws Exception {
        u.login(0);
        u.click(R.id.main_tab_apps);
        u.tap("移动办公");
        ActivityBrowser b = u.next(ActivityBrowser.class, 5000);
        loaded((MeWebView) u.view(R.id.browser_web));
        return b;
    }

    /** Calls MeJsApi as the page's script does, on the JS bridge thread. */
    private void js(MeWebView w, final String method, final String param, final String callback) throws Exception {
        final MeJsApi api = (MeJsApi) shadowOf(w).getJavascriptInterface(MeWebView.JS_API_NAME);
        assertNotNull(api);
        Thread bridge = new Thread(new Runnable() {
            public void run() {
                api.exec(method, param, callback);
            }
        });
        bridge.start();
        bridge.join();
        u.idle(100);
    }

    /** A gallery app's pictures, as a picker hands them back (content://gallery/images/7). */
    private static void gallery() {
        ShadowContentResolver.registerProviderInternal("gallery", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[] { "_id", "_display_name", "mime_type" });
                c.addRow(new Object[] { uri.getLastPathSegment(), "a.png", "image/png" });
                return c;
            }
            public String getType(Uri uri) { return "image/png"; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** Waits for the browser to load its page (after the sub-token when it has an app key); the URL. */
    private String loading(MeWebView w) {
        for (int i = 0; i < 100 && shadowOf(w).getLastLoadedUrl() == null; i++) {
            u.idle(50);
        }
        assertNotNull("nothing loaded", shadowOf(w).getLastLoadedUrl());
        return shadowOf(w).getLastLoadedUrl();
    }

    /** As loading, then the page loads as a WebView reports it (history entry, start, progress, title, end). */
    private String loaded(MeWebView w) throws Exception {
        String url = loading(w);
        get(url);
        ShadowWebView s = shadowOf(w);
        s.pushEntryToHistory(url);
        s.getWebViewClient().onPageStarted(w, url, null);
        s.getWebChromeClient().onProgressChanged(w, 100);
        s.getWebChromeClient().onReceivedTitle(w, w.getTitle());
        s.getWebViewClient().onPageFinished(w, url);
        return url;
    }

    private String text(int id) {
        return ((TextView) u.view(id)).getText().toString();
    }

    static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
