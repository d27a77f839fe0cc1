package com.dalritra.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalritra.android.UltraApplocationWapper;
import com.dalritra.android.me.app.AppAction;
import com.dalritra.android.me.app.AppActionController;
import com.dalritra.android.me.app.AppActionException;
import com.dalritra.android.me.app.AppMessage;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.browser.ActivityBrowser;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.service.PollingService;
import com.dalritra.android.me.ui.ActivityAppMessageSearch;
import com.dalritra.android.me.ui.ActivityAppMsgFav;
import com.dalritra.android.me.ui.ActivityGetSubToken;
import com.dalritra.android.me.ui.ActivityGloabSearch;
import com.dalritra.android.me.ui.ActivityLogin;
import com.dalritra.android.me.ui.ActivityMemo;
import com.dalritra.android.me.ui.ActivityScheduleMeetingRoom;
import com.dalritra.android.me.ui.ActivityServiceIM;
import com.dalritra.android.me.ui.layout.MProgressDialog;
import com.dalritra.android.util.CacheUtil;
import com.dalritra.android.widget.pulltorefresh.PullToRefreshListView;
import com.lornerex.activity.AppStoreHomeActivity;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AppsApi;
import stubserver.MeServer;

/**
 * Light apps and their messages from the program's start: login, the app tabs, the app
 * conversation, against the stub server's AppsApi (data.json "apps").
 */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    private final UserDriver u = new UserDriver();

    /** The user works with a finger: the screen is in touch mode (lists scroll to a row that way). */
    @Before
    public void touch() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** Touch mode outlives the test in Robolectric: back to its default for the tests that follow. */
    @After
    public void untouch() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /**
     * Logs the first user in and lets the main screen settle as it does within its first second: it
     * starts all its tabs in the background 500 ms after showing.
     */
    void login() throws Exception {
        u.login(0);
        u.later(600);
    }

    /** An app message of the OA app with a title and a text line holding an action link. */
    static JSONObject message(String id, String title, String link) throws Exception {
        return new JSONObject().put("appKey", "OA").put("msgId", id).put("msgType", "appmessage").put("title", title)
                .put("body", new JSONArray().put(new JSONObject().put("type", "text").put("params", new JSONArray()
                        .put(new JSONObject().put("key", "text").put("value", "请看 <action type=\"newweb\" url=\"page?name="
                                + id + "\" serverBase=\"defaultServer\" title=\"" + link + "\">" + link + "</action>")))));
    }

    static String push(JSONObject message) throws Exception {
        return AppsApi.push(MeServer.get(), UserDriver.user(0).getString("account"), message, true);
    }

    /** Puts another app on the device, with the activity that the app list's action names. */
    static void install(String pkg, String activity) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, activity));
    }

    /** The first call of a stub-server log, after the first `from` ones, whose key has the value (waits for it a while). */
    Map<String, String> call(List<Map<String, String>> log, int from, String key, String value) {
        for (int i = 0; i < 100; i++) {
            synchronized (log) {
                for (Map<String, String> c : log.subList(from, log.size())) {
                    if (value.equals(c.get(key))) return c;
                }
            }
            u.idle(50);
        }
        throw new AssertionError("no call with " + key + "=" + value);
    }

    /** The address the browser screen loads (it asks for the app's token first). */
    String page() {
        for (int i = 0; i < 100 && shadowOf((WebView) u.view(R.id.browser_web)).getLastLoadedUrl() == null; i++) u.idle(50);
        return shadowOf((WebView) u.view(R.id.browser_web)).getLastLoadedUrl();
    }

    /** The other app that the program started (through ActivityGetSubToken), once it was started. */
    Intent otherApp(String pkg) {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null && next.getComponent() != null && pkg.equals(next.getComponent().getPackageName())) {
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            u.idle(50);
        }
        throw new AssertionError(pkg + " not started");
    }

    /** The list loaded at login, in the three grid tabs by appSort, the NOTICE banner, cached; pull-down asks again. */
    @Test
    public void appList() throws Exception {
        login();
        u.click(R.id.main_tab_work);
        u.waitFor("系统升级通知", 10000);
        assertTrue(u.shows("移动办公") && u.shows("日程") && u.shows("应用商店"));
        assertFalse(u.shows("公告") || u.shows("经营数据") || u.shows("知识库"));
        String cached = CacheUtil.getCacheStr("zhangsan_applist");
        assertTrue(cached.contains("\"OA\""));
        u.click(R.id.main_tab_data);
        u.waitFor("经营数据", 5000);
        assertFalse(u.shows("知识库") || u.shows("移动办公"));
        u.click(R.id.main_tab_knowledge);
        u.waitFor("知识库", 5000);
        assertFalse(u.shows("经营数据"));
        // pull-down: the request carries the cached list's md5, the server answers "unchanged", the list stays
        u.click(R.id.main_tab_work);
        int n = AppsApi.lists.size();
        u.pull(R.id.swipe_refresh);
        u.later(3000);
        call(AppsApi.lists, n, "sig", new JSONObject(cached).getString("md5"));
        u.idle(500);
        assertTrue(u.shows("移动办公") && u.shows("日程"));
    }

    /** All apps with their unread counts, the switch to all native apps, the app-store button. */
    @Test
    public void allApps() throws Exception {
        login();
        push(message("a1", "新公告", "详情"));
        u.click(R.id.main_tab_apps);
        u.waitFor("经营数据", 5000);
        assertTrue(u.shows("知识库") && u.shows("移动办公") && u.shows("日程"));
        for (int i = 0; i < 100 && u.row("移动办公").findViewById(R.id.newnotice).getVisibility() != View.VISIBLE; i++) u.idle(50);
        assertEquals(View.VISIBLE, u.row("移动办公").findViewById(R.id.newnotice).getVisibility()); // its unread count
        u.click(R.id.slipswitch);
        u.waitFor("邮件（未安装）", 5000);
        u.tap("邮件（未安装）");
        u.next(AppStoreHomeActivity.class, 5000);
        u.back();
        u.click(R.id.appstore_btn);
        u.next(AppStoreHomeActivity.class, 5000);
    }

    /** Opening apps from a grid, the all-apps list and the search: each action opens what it names. */
    @Test
    public void openApps() throws Exception {
        install("com.dalritra.demo.mail", "com.dalritra.demo.mail.MainActivity");
        install("com.dalritra.demo.crm", "com.dalritra.demo.crm.HomeActivity");
        login();
        u.click(R.id.main_tab_work);
        u.waitFor("邮件", 5000);
        int logs = AppsApi.usageLog.size();
        u.tap("移动办公");
        assertEquals("OA", u.next(ActivityServiceIM.class, 5000).getIntent().getStringExtra("appKey"));
        u.back();
        u.tap("日程");
        u.next(ActivityScheduleMeetingRoom.class, 5000);
        u.back();
        u.tap("邮件");
        u.next(ActivityGetSubToken.class, 5000);
        Intent mail = otherApp("com.dalritra.demo.mail");
        assertEquals("com.dalritra.demo.mail.MainActivity", mail.getComponent().getClassName());
        assertFalse(mail.getStringExtra("subToken").isEmpty());
        assertEquals("张三", mail.getStringExtra("userName"));
        u.waitFor("邮件", 2000);
        assertEquals("邮件", call(AppsApi.usageLog, logs, "appKey", "MAIL").get("packageName"));
        u.click(R.id.main_tab_apps);
        u.tap("经营数据");
        u.next(ActivityBrowser.class, 5000);
        String url = page();
        assertTrue(url, url.contains("name=report") && url.contains("token=") && url.contains("userName="));
        u.back();
        u.click(R.id.main_tab_message);
        u.view(R.id.et_search_keyword).requestFocus();
        u.later(1000);
        u.next(ActivityGloabSearch.class, 5000);
        u.type(R.id.et_search_keyword, "客户");
        u.waitFor("客户管理", 2000);
        u.tap("客户管理");
        u.next(ActivityGetSubToken.class, 5000);
        assertNotNull(otherApp("com.dalritra.demo.crm").getStringExtra("subToken"));
        u.waitFor("消息", 2000);
    }

    /** Opens the OA app's conversation from the work tab. */
    ActivityServiceIM openOA() throws Exception {
        u.click(R.id.main_tab_work);
        u.tap("移动办公");
        return u.next(ActivityServiceIM.class, 5000);
    }

    /** The conversation: history and older history on pull-down, menu callbacks and their pushed replies, a typed reply, the home button. */
    @Test
    public void conversation() throws Exception {
        login();
        u.later(1500); // the welcome first, as a message that arrives takes the open conversation to its end
        u.click(R.id.main_tab_message);
        u.waitFor("欢迎使用移动办公，张三", 10000);
        for (int i = 0; i <= 20; i++) push(message("h" + i, "历史" + i, "链接" + i));
        u.waitFor("历史20", 10000); // the last one in the session list
        openOA();
        u.waitFor("历史20", 5000);
        ListView list = ((PullToRefreshListView) u.view(R.id.contactsList)).getRefreshableView();
        list.setSelection(0);
        u.idle(100);
        assertFalse(u.shows("历史0")); // the newest 20 only
        int shown = list.getAdapter().getCount();
        u.pull(R.id.contactsList);
        u.later(1000);
        assertTrue(list.getAdapter().getCount() > shown);
        list.setSelection(0);
        u.waitFor("历史0", 2000);
        int calls = AppsApi.callbacks.size();
        u.tap("今日待办");
        u.waitFor("查看全部待办", 10000);
        Map<String, String> today = call(AppsApi.callbacks, calls, "cmd", "today");
        assertTrue(today.get("token").length() > 0 && "zhangsan".equals(today.get("userSipId")) && "OA".equals(today.get("appKey")));
        u.tap("查看全部待办");
        u.next(ActivityBrowser.class, 5000);
        assertTrue(page().contains("name=todo"));
        u.back();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.91);
        here.setLongitude(116.40);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        calls = AppsApi.callbacks.size();
        u.tap("更多");
        u.tap("签到");
        u.waitFor("签到成功", 10000);
        assertEquals("39.91", call(AppsApi.callbacks, calls, "cmd", "sign").get("latitude"));
        u.click(R.id.btn_switch);
        u.type(R.id.et_input, "请假进度");
        u.click(R.id.btn_send);
        u.waitFor("收到：请假进度", 10000);
        assertTrue(u.shows("请假进度"));
        u.click(R.id.titleBar_home);
        u.next(ActivityBrowser.class, 5000);
        String url = page();
        assertTrue(url, url.contains("name=oa") && url.contains("token=") && url.contains("appKey=OA"));
    }

    /** Long-press copy and delete, and clear all from the Menu key. */
    @Test
    public void longPress() throws Exception {
        login();
        push(message("l1", "甲通知", "甲链接"));
        push(new JSONObject().put("appKey", "OA").put("msgId", "l2").put("msgType", "apptext").put("title", "乙消息"));
        openOA();
        u.waitFor("乙消息", 10000);
        u.longTap("甲通知");
        push(new JSONObject().put("appKey", "OA").put("msgId", "l3").put("msgType", "apptext").put("title", "丙消息"));
        u.waitFor("丙消息", 10000); // a message coming in leaves the open menu alone
        u.tap("复制");
        u.waitFor("已复制", 2000);
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(String.valueOf(clip.getText()).contains("甲链接"));
        push(new JSONObject().put("appKey", "OA").put("msgId", "l4").put("msgType", "appmessage").put("title", "丁通知")
                .put("body", new JSONArray().put(new JSONObject().put("type", "text").put("params", new JSONArray()))));
        u.waitFor("丁通知", 10000);
        u.longTap("丁通知");
        u.tap("复制");
        u.waitFor("没有可复制的内容", 2000); // a text line that lacks its text copies nothing
        u.longTap("乙消息");
        u.tap("删除");
        u.waitFor("确定删除这条消息吗？", 2000);
        u.tap("OK");
        u.idle(300);
        assertFalse(u.shows("乙消息"));
        assertTrue(u.shows("甲通知"));
        u.current().openOptionsMenu();
        u.tap("清空消息");
        u.waitFor("确定清空全部消息吗？", 2000);
        u.tap("OK");
        u.waitFor("暂无消息", 2000);
        assertFalse(u.shows("甲通知"));
    }

    /** A message kept as favourite, found by the search of the favourites screen, then deleted there. */
    @Test
    public void favouritesAndSearch() throws Exception {
        login();
        push(message("f1", "季度报告", "报告全文"));
        push(message("f2", "周例会", "会议纪要"));
        openOA();
        u.waitFor("周例会", 10000);
        u.longTap("季度报告");
        u.tap("收藏");
        u.waitFor("收藏成功", 2000);
        u.back();
        u.tap("收藏");
        u.next(ActivityAppMsgFav.class, 5000);
        u.waitFor("季度报告", 2000);
        assertFalse(u.shows("周例会"));
        u.tap("搜索");
        u.next(ActivityAppMessageSearch.class, 5000);
        u.type(R.id.et_search_keyword, "例会");
        u.waitFor("周例会", 2000);
        assertFalse(u.shows("季度报告"));
        u.tap("会议纪要");
        u.next(ActivityBrowser.class, 5000);
        assertTrue(page().contains("name=f2"));
        u.back();
        u.click(R.id.btn_exit);
        u.longTap("季度报告");
        u.tap("删除");
        u.tap("OK");
        u.idle(300);
        assertFalse(u.shows("季度报告"));
    }

    /**
     * A message the server pushes shows in the session list, with its
     * unread count, and in the conversation, which also takes the next one while open; its link opens.
     */
    @Test
    public void receive() throws Exception {
        login();
        u.click(R.id.main_tab_message);
        int polls = AppsApi.polls.size();
        String idx = push(message("r1", "出差审批", "李四的出差单"));
        u.waitFor("出差审批", 15000);
        assertEquals("single", call(AppsApi.polls, polls, "idx", idx).get("type"));
        assertEquals(View.VISIBLE, u.row("出差审批").findViewById(R.id.newnotice).getVisibility()); // unread
        u.tap("移动办公");
        u.next(ActivityServiceIM.class, 5000);
        u.waitFor("李四的出差单", 5000);
        push(message("r2", "报销审批", "王五的报销单"));
        u.waitFor("王五的报销单", 10000);
        u.tap("李四的出差单");
        u.next(ActivityBrowser.class, 5000);
        String url = page();
        assertTrue(url, url.contains("/MeOpen/lightapp/page?") && url.contains("name=r1") && url.contains("token="));
        u.back();
        u.back();
        u.waitFor("报销审批", 2000);
        assertEquals(View.GONE, u.row("报销审批").findViewById(R.id.newnotice).getVisibility()); // read while open
    }

    /** The poll service started at login fetches, every MESSAGE_DELAYTIME, what the server holds unannounced; logout stops it. */
    @Test
    public void pollService() throws Exception {
        u.alsoRun.add(PollingService.class);
        login();
        Intent start = null;
        for (Intent i : u.startedServices) {
            if (i.getComponent().getClassName().equals(PollingService.class.getName())) start = i;
        }
        assertEquals(MeContants.MESSAGE_DELAYTIME, start.getIntExtra("DELAYTIME", 0));
        int polls = AppsApi.polls.size();
        AppsApi.queue("zhangsan", message("p1", "巡检提醒", "巡检单"), true);
        u.later(MeContants.MESSAGE_DELAYTIME);
        assertEquals("zhangsan", call(AppsApi.polls, polls, "type", PollingService.TYPE_ALL).get("uid"));
        openOA();
        u.waitFor("巡检提醒", 10000);
        u.back();
        u.logout();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(PollingService.class.getName(), stop.getComponent().getClassName());
    }

    /** Each app's welcome callback runs after the list loads, once per app and user (app_welcome_flag), also after a re-login. */
    @Test
    public void welcome() throws Exception {
        int calls = AppsApi.callbacks.size();
        login();
        u.later(1500);
        assertEquals("张三", call(AppsApi.callbacks, calls, "userSipId", "zhangsan").get("userName"));
        u.click(R.id.main_tab_message);
        u.waitFor("欢迎使用移动办公，张三", 10000);
        u.logout();
        u.enter(1);
        u.skipGuide();
        u.later(1500);
        assertEquals("OA", call(AppsApi.callbacks, calls, "userSipId", "lisi").get("appKey"));
        u.logout();
        u.enter(0);
        u.skipGuide();
        u.later(1500);
        u.idle(1000);
        int zhangsan = 0;
        for (Map<String, String> c : AppsApi.callbacks.subList(calls, AppsApi.callbacks.size())) {
            if ("zhangsan".equals(c.get("userSipId"))) zhangsan++;
        }
        assertEquals(1, zhangsan);
    }

    /** Installing a native app's package shows it in its tab, removing it hides it (also after a re-login). */
    @Test
    public void packageWatch() throws Exception {
        login();
        u.logout();
        u.enter(0);
        u.skipGuide();
        u.click(R.id.main_tab_work);
        u.waitFor("移动办公", 5000);
        assertFalse(u.shows("邮件"));
        install("com.dalritra.demo.mail", "com.dalritra.demo.mail.MainActivity");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dalritra.demo.mail")));
        u.waitFor("邮件", 5000);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.dalritra.demo.mail");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.dalritra.demo.mail")));
        u.idle(500);
        assertFalse(u.shows("邮件"));
    }

    /** Cleaning the cache from More empties the message history and the file cache, showing its start and end. */
    @Test
    public void cacheClean() throws Exception {
        login();
        push(message("c1", "待清理消息", "旧链接"));
        u.click(R.id.main_tab_message);
        u.waitFor("待清理消息", 10000);
        assertTrue(CacheUtil.hasCache("zhangsan_applist"));
        u.click(R.id.main_tab_more);
        u.click(R.id.remove_all_setup);
        u.tap("确定");
        u.waitFor("缓存已清除", 5000);
        boolean progress = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) progress |= d instanceof MProgressDialog;
        assertTrue(progress);
        assertFalse(CacheUtil.hasCache("zhangsan_applist"));
        openOA();
        u.waitFor("暂无消息", 5000);
    }

    static UltraMeApplication app() {
        return (UltraMeApplication) ((UltraApplocationWapper) RuntimeEnvironment.getApplication()).getApp();
    }

    /** An action of the app as the server's list or a message names it: type, then key/value pairs. */
    static AppAction action(String appKey, String type, String... params) throws Exception {
        JSONArray p = new JSONArray();
        for (int i = 0; i < params.length; i += 2) p.put(new JSONObject().put("key", params[i]).put("value", params[i + 1]));
        return AppAction.createAppActionFromJson(new JSONObject().put("actionType", type).put("actionParam", p), appKey);
    }

    /** Which plugin takes which action, what it hands back and what it tells the listener. */
    @Test
    public void actionPlugins() throws Exception {
        login();
        AppSessionManager m = app().getAppSessionManager();
        final List<String> heard = new Vector<String>();
        AppActionController.AppActionListener l = new AppActionController.AppActionListener() {
            public void onActionSuccess(AppAction a) { heard.add("ok " + a.getActionType()); }
            public void onActionLocationStart() { }
            public void onActionLocationFail(AppAction a) { }
            public void onActionFail(AppAction a) { heard.add("fail " + a.getActionType()); }
            public void onActionConcel() { }
        };
        // newweb: a page for the browser, on the app's server base, with the user's info
        Intent web = m.proformAction(action("OA", "newweb", "url", "page?name=x", "serverBase", "defaultServer",
                "hasUserInfo", "true", "title", "标题", "shareable", "true"), l);
        String url = web.getData().toString();
        assertTrue(url, url.startsWith("http://" + UserDriver.SERVER + "/MeOpen/lightapp/page?name=x&") && url.contains("userSipId=zhangsan"));
        assertTrue("标题".equals(web.getStringExtra("title")) && web.getBooleanExtra("shareable", false) && "OA".equals(web.getStringExtra("appKey")));
        // callapp of another app: its parameters for ActivityGetSubToken, nothing started yet
        Intent other = m.proformAction(action("MAIL", "callapp", "package", "com.dalritra.demo.mail",
                "activity", "com.dalritra.demo.mail.MainActivity", "hasUserInfo", "true"), l);
        Map<?, ?> params = (Map<?, ?>) other.getSerializableExtra("params");
        assertEquals("com.dalritra.demo.mail.MainActivity", params.get("activity"));
        assertTrue("张三".equals(params.get("userName")) && "MAIL".equals(params.get("appKey")));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null);
        // callapp of this app: started at once, nothing handed back
        assertNull(m.proformAction(action("SCHEDULE", "callapp", "package", RuntimeEnvironment.getApplication().getPackageName(),
                "activity", ActivityMemo.class.getName()), l));
        u.next(ActivityMemo.class, 5000);
        u.back();
        // callbackurl: the URL called in the background with the token and the typed text, nothing handed back
        int calls = AppsApi.callbacks.size();
        AppAction input = action("OA", "callbackurl", "url", "callback?cmd=input", "serverBase", "defaultServer",
                "isInputCallback", "true", "keyword", "kw", "hasAppKey", "true");
        input.addActionParam("inputCallbackValue", "你好");
        assertNull(m.proformAction(input, l));
        Map<String, String> c = call(AppsApi.callbacks, calls, "kw", "你好");
        assertTrue(c.get("token").length() > 0 && "OA".equals(c.get("appKey")));
        // a callback URL that fails: the listener hears it
        assertNull(m.proformAction(action("OA", "callbackurl", "url", "none", "serverBase", "defaultServer"), l));
        for (int i = 0; i < 100 && !heard.contains("fail callbackurl"); i++) u.idle(50);
        assertTrue(heard.toString(), heard.contains("ok newweb") && heard.contains("ok callapp") && heard.contains("ok callbackurl")
                && heard.contains("fail callbackurl"));
        // any other type: no plugin takes it; no action at all is refused
        assertNull(m.proformAction(action("OA", "other"), l));
        try {
            m.proformAction(null, l);
            fail();
        } catch (AppActionException e) {
            // refused
        }
    }

    /** The poll by idx: an idx the program has fetched already (announced again, or got by the poll of all) is not polled again. */
    @Test
    public void pollDedupe() throws Exception {
        u.alsoRun.add(PollingService.class);
        login();
        int polls = AppsApi.polls.size();
        String once = push(message("d1", "重复推送", "一次"));
        call(AppsApi.polls, polls, "idx", once);
        AppsApi.announce("zhangsan", once);
        String fetched = AppsApi.queue("zhangsan", message("d2", "轮询取得", "两次"), true);
        int all = AppsApi.polls.size();
        u.later(MeContants.MESSAGE_DELAYTIME);
        call(AppsApi.polls, all, "type", PollingService.TYPE_ALL);
        u.idle(500);
        AppsApi.announce("zhangsan", fetched);
        String last = push(message("d3", "最后一条", "三次"));
        call(AppsApi.polls, polls, "idx", last); // the announcements before it were handled by then
        int onceCount = 0, fetchedCount = 0;
        for (Map<String, String> p : AppsApi.polls.subList(polls, AppsApi.polls.size())) {
            onceCount += once.equals(p.get("idx")) ? 1 : 0;
            fetchedCount += fetched.equals(p.get("idx")) ? 1 : 0;
        }
        assertEquals(1, onceCount);
        assertEquals(0, fetchedCount);
        openOA();
        u.waitFor("最后一条", 5000);
        ((PullToRefreshListView) u.view(R.id.contactsList)).getRefreshableView().setSelection(0);
        u.idle(100);
        assertEquals(1, UserDriver.texts(u.current()).split("重复推送", -1).length - 1); // shown once
    }

    /** The app-list replies: an empty list shows the empty view, whose tap asks again; a changed list replaces the shown one. */
    @Test
    public void listReplies() throws Exception {
        JSONObject data = MeServer.get().data;
        String saved;
        synchronized (data) {
            saved = data.getJSONArray("apps").toString();
            data.put("apps", new JSONArray());
        }
        try {
            login();
            u.click(R.id.main_tab_work);
            u.waitFor("暂无应用，点击重新加载", 10000);
            JSONArray changed = new JSONArray(saved);
            for (int i = 0; i < changed.length(); i++) {
                if ("STORE".equals(changed.getJSONObject(i).getString("appKey"))) changed.getJSONObject(i).put("appName", "人事服务");
            }
            synchronized (data) {
                data.put("apps", changed);
            }
            u.tap("暂无应用，点击重新加载");
            u.waitFor("人事服务", 10000);
            assertFalse(u.shows("应用商店"));
            synchronized (data) {
                data.put("apps", new JSONArray(saved));
            }
            u.pull(R.id.swipe_refresh);
            u.later(3000);
            u.waitFor("应用商店", 10000);
            assertFalse(u.shows("人事服务"));
        } finally {
            synchronized (data) {
                data.put("apps", new JSONArray(saved));
            }
        }
    }

    /** Favourites come 50 a page, the newest first; a pull-down brings the older ones. */
    @Test
    public void favouritesPaging() throws Exception {
        login();
        for (int i = 0; i <= 50; i++) {
            AppMessage f = new AppMessage(app().getAppSessionManager());
            f.loadFromJson("2024-03-01 09:00:00", "1", message("v" + i, "第" + i + "条", "看"));
            for (long t = System.currentTimeMillis(); t == System.currentTimeMillis(); ) {
                // favourites are kept in the order of their time (ms)
            }
            MeDbReq.getInstence(RuntimeEnvironment.getApplication()).addFavAppMsg(f);
        }
        u.click(R.id.main_tab_work);
        u.tap("收藏");
        u.next(ActivityAppMsgFav.class, 5000);
        u.waitFor("第50条", 2000);
        ListView list = ((PullToRefreshListView) u.view(R.id.contactsList)).getRefreshableView();
        assertEquals(50, list.getAdapter().getCount());
        list.setSelection(0);
        u.waitFor("第1条", 2000);
        assertFalse(u.shows("第0条"));
        u.pull(R.id.contactsList);
        u.later(1000);
        assertEquals(51, list.getAdapter().getCount());
        list.setSelection(0);
        u.waitFor("第0条", 2000);
    }

    /** An expired login seen while the work tab reloads the list: the app goes back to its login screen (it does not exit). */
    @Test
    public void expiredLogin() throws Exception {
        login();
        u.click(R.id.main_tab_work);
        u.waitFor("移动办公", 5000);
        System.setProperty("stub.bootTokenSeconds", "0");
        try {
            u.pull(R.id.swipe_refresh);
            u.later(3000);
            u.next(ActivityLogin.class, 10000);
        } finally {
            System.clearProperty("stub.bootTokenSeconds");
        }
    }
}
