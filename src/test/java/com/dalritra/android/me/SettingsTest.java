package com.dalritra.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dalritra.android.UltraApplocationWapper;
import com.dalritra.android.me.browser.ActivityBrowser;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.service.ForegroundService;
import com.dalritra.android.me.ui.ActivityAboutMe;
import com.dalritra.android.me.ui.ActivityAllSession;
import com.dalritra.android.me.ui.ActivityContacts;
import com.dalritra.android.me.ui.ActivityInputEdit;
import com.dalritra.android.me.ui.ActivityLaunch;
import com.dalritra.android.me.ui.ActivityLaunchMobile;
import com.dalritra.android.me.ui.ActivityLogin;
import com.dalritra.android.me.ui.ActivityLoginMobile;
import com.dalritra.android.me.ui.ActivityMain2;
import com.dalritra.android.me.ui.ActivityModeChange;
import com.dalritra.android.me.ui.ActivityMore;
import com.dalritra.android.me.ui.ActivitySelf;
import com.dalritra.android.me.ui.ActivitySession;
import com.dalritra.android.me.ui.ActivityWelcome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.MeServer;

/**
 * More/settings (with profile, display mode, update check, about/feedback, welcome guide, outside
 * entries, background notification) and the main screen's tabs and badges, each from the
 * program's start against the stub server; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserDriver u = new UserDriver();
    private int players;

    @Before
    public void freshProcess() {
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                players++;
            }
        });
    }

    /** The More tab shows who is signed in; clear cache and sync contacts run from it. */
    @Test
    public void moreShowsTheUserClearsTheCacheAndResyncsContacts() throws Exception {
        JSONObject me = UserDriver.user(0);
        ActivityMain2 main = u.login(0);
        u.elapse(1000); // the main screen starts its tabs in the background
        u.click(R.id.main_tab_more);
        u.waitFor(me.getString("username"), 5000);
        assertTrue(u.shows(me.getString("deptname")));
        assertEquals("1.0", text(R.id.versionCode));

        u.click(R.id.remove_all_setup);
        u.tap("确定");
        u.waitFor("缓存已清除", 10000);

        u.click(R.id.sync_contacts);
        u.tap("确定");
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof ActivityContacts);
        until(UserDriver.user(1).getString("username"));
    }

    /** Change user goes back through the launcher to the login screen (no welcome guide this time); sign out closes the app. */
    @Test
    public void changeUserThenSignOut() throws Exception {
        u.login(0);
        u.click(R.id.main_tab_more);
        u.click(R.id.change_user_setup);
        u.tap("确定");
        u.next(ActivityLogin.class, 20000);
        JSONObject lisi = UserDriver.user(1);
        u.type(R.id.login_account_auto, lisi.getString("account"));
        u.type(R.id.login_password_et, lisi.getString("password"));
        u.click(R.id.login_btn);
        ActivityMain2 main = u.next(ActivityMain2.class, 60000);
        Intent guide = shadowOf(app).peekNextStartedActivity();
        assertTrue("the welcome guide shows at the first launch only", guide == null || guide.getComponent() == null
                || !ActivityWelcome.class.getName().equals(guide.getComponent().getClassName()));
        u.click(R.id.main_tab_more);
        u.waitFor(lisi.getString("username"), 5000);

        Activity more = main.getLocalActivityManager().getCurrentActivity();
        u.tap("退出");
        u.tap("确定");
        assertTrue("More finishes, and with it its parent, the main screen", more.isFinishing());
        assertFalse(((UltraMeApplication) ((UltraApplocationWapper) app).getApp()).isInited());
    }

    /** The own profile, its signature edited through ActivityInputEdit, and a new avatar. */
    @Test
    public void ownProfileEditsTheSignatureAndTheAvatar() throws Exception {
        JSONObject me = MeServer.get().data.getJSONArray("users").getJSONObject(0);
        String note = me.optString("note");
        File picture = File.createTempFile("head", ".png");
        try {
            u.login(0);
            u.elapse(1000); // the main screen starts every tab 500 ms after its first layout
            u.click(R.id.main_tab_more);
            u.tap(me.getString("username"));
            u.next(ActivitySelf.class, 5000);
            for (String key : new String[] { "mobile", "telephone", "email", "address" }) {
                assertTrue(key, u.shows(me.getString(key)));
            }

            u.click(R.id.self_sign_row);
            u.next(ActivityInputEdit.class, 5000);
            u.type(R.id.et_input, "新的一天");
            u.click(R.id.btn_ok);
            u.waitFor("新的一天", 5000);
            for (int n = 0; n < 100 && !"新的一天".equals(me.optString("note")); n++) u.idle(50);
            assertEquals("新的一天", me.optString("note"));

            u.click(R.id.self_head);
            FileOutputStream out = new FileOutputStream(picture);
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            u.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            u.waitFor("头像已更新", 20000);
            assertEquals(200, get("http://" + UserDriver.SERVER + "/MeOpen/portrait/" + me.getString("account") + "_head_160.jpg").code);
            assertTrue(ActivitySelf.isHead);
            u.back();
            assertTrue(u.current() instanceof ActivityMain2);
            assertFalse("More reloads the avatar on return", ActivitySelf.isHead);
        } finally {
            me.put("note", note);
            ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(Class.forName("stubserver.CaApi"), "photos")).remove(me.getString("account"));
            picture.delete();
        }
    }

    /** In a build that lets the user change it, the display mode picks the main screen's tabs. */
    @Test
    public void displayModeChangesTheMainScreensTabs() throws Exception {
        MeContants.MODE_CHANGEABLE = true;
        ActivityMain2 main = u.login(0);
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof ActivityAllSession);
        u.click(R.id.main_tab_more);
        assertEquals("标准模式", text(R.id.show_mode));
        u.click(R.id.change_show_mode);
        u.next(ActivityModeChange.class, 5000);
        u.tap("经典模式");
        main = u.next(ActivityMain2.class, 10000);
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof ActivitySession);
        u.click(R.id.main_tab_more);
        assertEquals("经典模式", text(R.id.show_mode));
    }

    /** The update check says "newest" for the same version and offers a newer one's download. */
    @Test
    public void updateCheckOffersANewerVersion() throws Exception {
        JSONObject version = MeServer.get().data.getJSONObject("version");
        String saved = version.toString();
        try {
            u.login(0);
            u.click(R.id.main_tab_more);
            UserDriver.calls.clear();
            u.click(R.id.upgrade_setup);
            u.waitFor("已是最新版本", 10000);
            assertEquals(1, UserDriver.calls("/MeOpen/mobile/getVersion").size());
            MeServer.get().data.remove("version"); // the server fails to answer
            u.click(R.id.upgrade_setup);
            u.waitFor(app.getString(R.string.netFail), 10000);
            MeServer.get().data.put("version", version);

            version.put("v", 2).put("t", "ME 2.0 更快更稳").put("url", "http://" + UserDriver.SERVER + "/MeOpen/download/me2.apk");
            u.click(R.id.upgrade_setup);
            u.waitFor("ME 2.0 更快更稳", 10000);
            u.tap("下载");
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(version.getString("url"), view.getDataString());
        } finally {
            restoreVersion(saved);
        }
    }

    /** About shows the version; feedback opens the server's feedback page with a valid sub-token. */
    @Test
    public void aboutAndFeedback() throws Exception {
        u.login(0);
        u.click(R.id.main_tab_more);
        u.click(R.id.about_setup);
        u.next(ActivityAboutMe.class, 5000);
        assertTrue(u.shows("当前版本：1.0"));
        u.back();

        u.click(R.id.start_appstore);
        ActivityBrowser browser = u.next(ActivityBrowser.class, 10000);
        String url = browser.getIntent().getStringExtra("url");
        assertTrue(url, url.startsWith("http://" + UserDriver.SERVER + "/MeOpen/mobile/getFeedback?token="));
        assertTrue(get(url).body.contains("<form"));
    }

    /** The first launch shows the welcome guide over the main screen; its last, transparent page closes it. */
    @Test
    public void welcomeGuideAtTheFirstLaunch() throws Exception {
        ActivityMain2 main = u.signIn(0);
        ActivityWelcome guide = u.next(ActivityWelcome.class, 5000);
        ViewPager pager = (ViewPager) u.view(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            u.idle(50);
            assertFalse(guide.isFinishing());
        }
        pager.setCurrentItem(4);
        u.waitFor("更多", 2000);
        assertTrue(u.current() == main);
    }

    /** Another app starts the outside entries with a SubToken: ActivityLaunchMobile cold, ActivityLoginMobile while the app runs. */
    @Test
    public void outsideEntriesSignInByTheirSubToken() throws Exception {
        UserDriver.startServer();
        u.launch(ActivityLaunchMobile.class, new Intent(app, ActivityLaunchMobile.class)
                .putExtra("SubToken", UserDriver.user(0).getString("ssoToken")));
        u.next(ActivityMain2.class, 30000);
        u.skipGuide();
        u.click(R.id.main_tab_more);
        u.waitFor(UserDriver.user(0).getString("username"), 5000);

        u.launch(ActivityLoginMobile.class, new Intent(app, ActivityLoginMobile.class)
                .putExtra("SubToken", UserDriver.user(1).getString("ssoToken")));
        u.next(ActivityMain2.class, 30000);
        u.click(R.id.main_tab_more);
        u.waitFor(UserDriver.user(1).getString("username"), 5000);
    }

    /** In the background the app keeps a "running in background" notification, dropped when it comes back. */
    @Test
    public void backgroundNotificationWhileAway() throws Exception {
        u.alsoRun.add(ForegroundService.class);
        u.login(0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        u.elapse(1500);
        assertEquals(0, shadowOf(nm).size());

        u.home();
        u.elapse(1500);
        Notification n = shadowOf(u.service(ForegroundService.class)).getLastForegroundNotification();
        assertTrue(String.valueOf(n.tickerText), String.valueOf(n.tickerText).contains("正在后台运行"));
        assertEquals(1, shadowOf(nm).size());

        u.comeBack();
        u.elapse(1500);
        assertEquals(0, shadowOf(nm).size());
    }

    /** Rule: the launch's update check (VersionManager) offers only a newer version; a compulsory one must be taken; a failed check lets the app start. */
    @Test
    public void versionRuleAtLaunch() throws Exception {
        JSONObject version = MeServer.get().data.getJSONObject("version");
        String saved = version.toString();
        try {
            UserDriver.startServer();
            version.put("v", 2).put("compulsory", false);
            u.launch(ActivityLaunch.class, null);
            u.waitFor("发现新版本", 10000);
            u.tap("取消");
            u.next(ActivityLogin.class, 20000);

            version.put("compulsory", true);
            ActivityLaunch launch = u.launch(ActivityLaunch.class, null);
            u.waitFor("发现新版本", 10000);
            u.tap("取消");
            u.waitFor("当前版本已停用，请升级后使用", 5000);
            assertTrue(launch.isFinishing());

            MeServer.get().data.remove("version");
            u.launch(ActivityLaunch.class, null);
            u.next(ActivityLogin.class, 20000);
        } finally {
            restoreVersion(saved);
        }
    }

    /** Rule: a new message rings only while the sound switch is on and vibrates only while the shake switch is on. */
    @Test
    public void switchesDecideSoundAndVibration() throws Exception {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        u.login(0);
        u.click(R.id.main_tab_more);
        u.click(R.id.voice_notify_setup);
        players = 0;
        message("lisi", "zhangsan", "一");
        for (int i = 0; i < 100 && !shadowOf(vibrator).isVibrating(); i++) u.idle(100);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(0, players);

        u.click(R.id.voice_notify_setup);
        u.click(R.id.shake_notify_setup);
        vibrator.cancel();
        message("lisi", "zhangsan", "二");
        for (int i = 0; i < 100 && players == 0; i++) u.idle(100);
        assertEquals(1, players);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /** Rule: the outside entries without a SubToken close with the app's message; a SubToken the CA refuses leads to the login screen. */
    @Test
    public void outsideEntriesWithoutAGoodSubToken() throws Exception {
        UserDriver.startServer();
        ActivityLaunchMobile cold = u.launch(ActivityLaunchMobile.class, null);
        u.waitFor("没有登录token", 10000);
        assertTrue(cold.isFinishing());

        u.launch(ActivityLaunchMobile.class, new Intent(app, ActivityLaunchMobile.class).putExtra("SubToken", "no-such-token"));
        u.next(ActivityLogin.class, 20000);

        ActivityLoginMobile warm = u.launch(ActivityLoginMobile.class, null);
        assertTrue(warm.isFinishing());
        assertTrue(u.shows("没有登录token"));
    }

    /** Waits (bounded) while the app's time runs until the screen shows the text. */
    private void until(String text) {
        for (int i = 0; i < 200 && !u.shows(text); i++) u.elapse(100);
        assertTrue("\"" + text + "\" not shown: " + UserDriver.texts(u.current()), u.shows(text));
    }

    private String text(int id) {
        return ((TextView) u.view(id)).getText().toString();
    }

    /** The stub server's relay hands a text message from one account to another, as the IM peer's app would. */
    private static void message(String from, String to, String text) throws Exception {
        java.lang.reflect.Method deliver = Class.forName("stubserver.ImApi").getDeclaredMethod("deliver", String.class, String.class, String.class);
        deliver.setAccessible(true);
        assertTrue((Boolean) deliver.invoke(null, from, to, text));
    }

    private static void restoreVersion(String saved) throws Exception {
        MeServer.get().data.put("version", new JSONObject(saved));
    }

    private static class Page {
        int code;
        String body;
    }

    private static Page get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        Page p = new Page();
        p.code = c.getResponseCode();
        InputStream in = p.code < 400 ? c.getInputStream() : c.getErrorStream();
        p.body = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        c.disconnect();
        return p;
    }
}
