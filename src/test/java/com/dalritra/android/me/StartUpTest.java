package com.dalritra.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalritra.android.UltraApplocationWapper;
import com.dalritra.android.me.browser.ActivityBrowser;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.ActivityChangeSet;
import com.dalritra.android.me.ui.ActivityInputEdit;
import com.dalritra.android.me.ui.ActivityLaunch;
import com.dalritra.android.me.ui.ActivityLogin;
import com.dalritra.android.me.ui.ActivityMain2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppsApi;
import stubserver.MeServer;

/**
 * Start-up, login, server address, auto-login, main screen and sub-token from the launcher
 * against the stub server: one test a job, then the rules they rest on. No test may call another host.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private final UserDriver u = new UserDriver();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Before the first Application is built, so a call made while the app starts is seen too. */
    @BeforeClass
    public static void watch() {
        UserDriver.watchCalls();
    }

    @After
    public void noOtherHost() {
        System.clearProperty("stub.expiredBootToken");
        String blocked = UserDriver.blocked.toString();
        UserDriver.blocked.clear();
        assertEquals("calls to other hosts", "[]", blocked);
    }

    private UltraMeApplication ultra() {
        return (UltraMeApplication) ((UltraApplocationWapper) app).getApp();
    }

    /** The app called an address containing part (waits up to 10 s for a worker thread's call). */
    private void assertCalled(String part) {
        for (int i = 0; i < 200 && UserDriver.calls(part).isEmpty(); i++) u.idle(50);
        assertFalse(part + " not called: " + UserDriver.calls, UserDriver.calls(part).isEmpty());
    }

    /** The app object is built with the deployment's defaults; the launcher inits it and opens the login screen. */
    @Test
    public void appStartOpensLogin() throws Exception {
        assertEquals("203.0.113.10", MeContants.meServerIp);
        UserDriver.startServer();
        u.launch(ActivityLaunch.class, null);
        u.next(ActivityLogin.class, 20000);
        assertTrue(ultra().isInited());
        assertEquals(app.getPackageName(), MeContants.pkg);
        assertTrue(u.shows(app.getString(R.string.login)));
    }

    /** Account and password give the boot token, the app list and the first login's address book, then the main screen. */
    @Test
    public void accountLogin() throws Exception {
        JSONObject user = UserDriver.user(0);
        u.login(0);
        assertCalled("/OpenCA/getBootToken?clientId=" + user.getString("account") + "&encodePass=");
        assertTrue(UserDriver.calls("encodePass=" + user.getString("password")).isEmpty());
        assertCalled("/MeOpen/mobile/getAppInfo?token=");
        assertCalled("/MeOpen/mobile/getconfig");
        assertCalled("/MeOpen/mobile/getuser");
        assertEquals(user.getString("account"), ultra().getConfig().getUserSipId(""));
        u.click(R.id.main_tab_contacts);
        u.waitFor(UserDriver.user(1).getString("username"), 5000);
    }

    /** The address saved through the login screen's gear is what the app calls, now and after a restart. */
    @Test
    public void serverAddressSetting() throws Exception {
        UserDriver.startServer();
        // a closed port: only the address typed on the screen reaches the server
        String closed = "127.0.0.1:9";
        app.getSharedPreferences("setup", 0).edit().putString("me_server_ip", closed).commit();
        MeContants.setServerAddress(closed);
        u.launch(ActivityLaunch.class, null);
        u.next(ActivityLogin.class, 20000);
        u.click(R.id.rl_btn_setting);
        u.next(ActivityChangeSet.class, 5000);
        assertTrue(u.shows(closed));
        u.click(R.id.btn_serverIp);
        u.next(ActivityInputEdit.class, 5000);
        u.type(R.id.et_input, UserDriver.SERVER);
        u.click(R.id.btn_ok);
        assertCalled(UserDriver.SERVER + "/MeOpen/mobile/getconfig");
        assertTrue(u.shows(UserDriver.SERVER));
        u.back();
        u.restart();
        assertEquals("127.0.0.1", MeContants.meServerIp);
        assertEquals(MeServer.PORT, MeContants.httpServerPort);
        u.launch(ActivityLaunch.class, null);
        u.next(ActivityLogin.class, 20000);
        u.type(R.id.login_account_auto, UserDriver.user(0).getString("account"));
        u.type(R.id.login_password_et, UserDriver.user(0).getString("password"));
        u.click(R.id.login_btn);
        u.next(ActivityMain2.class, 30000);
        assertCalled(UserDriver.SERVER + "/OpenCA/getBootToken");
    }

    /** The next start with a saved user refreshes the boot token and opens the main screen without the login screen. */
    @Test
    public void autoLogin() throws Exception {
        u.login(0);
        String boot = ultra().getConfig().getCABootToken();
        u.restart();
        UserDriver.calls.clear();
        u.launch(ActivityLaunch.class, null);
        u.next(ActivityMain2.class, 30000);
        assertCalled("/OpenCA/refreshBootToken?bootToken=" + boot);
        assertCalled("/MeOpen/mobile/getAppInfo");
        assertTrue(UserDriver.calls("/OpenCA/getBootToken").isEmpty());
        assertFalse(boot.equals(ultra().getConfig().getCABootToken()));
    }

    /** The main screen's tabs come from the manifest in their order; a tab shows its screen; NoticeUtil's count is a badge. */
    @Test
    public void mainScreenTabs() throws Exception {
        u.login(0);
        ViewGroup tabs = (ViewGroup) u.view(android.R.id.tabs);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            labels.append(((TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(0)).getText()).append(' ');
        }
        assertEquals("消息 工作 通讯录 数据 知识 应用 更多 ", labels.toString());
        u.click(R.id.main_tab_more);
        u.waitFor(UserDriver.user(0).getString("username"), 3000);
        u.click(R.id.main_tab_work);
        u.waitFor("移动办公", 3000);
        TextView badge = (TextView) ((View) u.view(R.id.main_tab_message).getParent()).findViewById(R.id.newnotice);
        int before = badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
        AppsApi.push(MeServer.get(), UserDriver.user(0).getString("account"), AppsTest.message("t" + System.nanoTime(), "出差审批", "出差单"), true);
        for (int i = 0; i < 300 && (badge.getVisibility() != View.VISIBLE || Integer.parseInt(badge.getText().toString()) <= before); i++) u.idle(50);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(badge.getText().toString(), Integer.parseInt(badge.getText().toString()) > before);
        // With the carrier flag, only Back closes the app; another key (here a keyboard's A) leaves it running.
        MeContants.isFujianMobile = true;
        try {
            u.key(KeyEvent.KEYCODE_A);
            assertTrue(ultra().isInited());
        } finally {
            MeContants.isFujianMobile = false;
        }
    }

    /** A light app opens with the sub-token that the CA issued for it. */
    @Test
    public void subTokenForLightApp() throws Exception {
        u.login(0);
        u.click(R.id.main_tab_apps);
        u.tap("经营数据");
        u.next(ActivityBrowser.class, 5000);
        String page = page();
        assertCalled("/OpenCA/getSubToken?appCode=REPORT&bootToken=" + ultra().getConfig().getCABootToken());
        assertTrue(page, page.contains("token=") && page.contains("name=report"));
    }

    /** Rules of login: an empty field gets the app's own prompt (no call); a wrong password gets the CA's message. */
    @Test
    public void loginRefusals() throws Exception {
        UserDriver.startServer();
        u.launch(ActivityLaunch.class, null);
        u.next(ActivityLogin.class, 20000);
        u.click(R.id.login_btn);
        u.waitFor(app.getString(R.string.inputAccount), 3000);
        u.rotate(); // the prompt comes back on the screen built anew
        assertTrue(u.shows(app.getString(R.string.inputAccount)));
        u.tap(app.getString(R.string.ok));
        u.type(R.id.login_account_auto, UserDriver.user(0).getString("account"));
        u.click(R.id.login_btn);
        u.waitFor(app.getString(R.string.inputPwd), 3000);
        u.tap(app.getString(R.string.ok));
        assertTrue(UserDriver.calls("/OpenCA/").isEmpty());
        u.type(R.id.login_password_et, "wrong");
        u.click(R.id.login_btn);
        u.waitFor(app.getString(R.string.account_or_password_error), 10000);
        assertCalled("/OpenCA/getBootToken");
        assertTrue(u.current() instanceof ActivityLogin);
        assertTrue(u.shows(app.getString(R.string.login)));
    }

    /** Rule: a saved boot token that the CA refuses at the next start leads to the login screen with the CA's message. */
    @Test
    public void refusedRefresh() throws Exception {
        u.login(0);
        u.restart();
        // only this app's token: the apps of earlier tests in this JVM keep theirs
        System.setProperty("stub.expiredBootToken", ultra().getConfig().getCABootToken());
        u.launch(ActivityLaunch.class, null);
        u.next(ActivityLogin.class, 20000);
        u.waitFor(app.getString(R.string.account_authentication_timeout), 5000);
        assertCalled("/OpenCA/refreshBootToken");
    }

    /** Rule: a boot token the CA calls expired brings up "log in again" on the light app's screen; its button opens the login screen. */
    @Test
    public void expiredBootToken() throws Exception {
        u.login(0);
        u.click(R.id.main_tab_apps);
        System.setProperty("stub.expiredBootToken", ultra().getConfig().getCABootToken());
        u.tap("经营数据");
        u.next(ActivityBrowser.class, 5000);
        u.waitFor(app.getString(R.string.prompt_exception), 10000);
        u.tap(app.getString(R.string.ok));
        u.next(ActivityLogin.class, 5000);
    }

    /** The address the browser screen loads (it asks for the app's token first). */
    private String page() {
        android.webkit.WebView web = (android.webkit.WebView) u.view(R.id.browser_web);
        for (int i = 0; i < 100 && org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl() == null; i++) u.idle(50);
        return org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
    }
}
