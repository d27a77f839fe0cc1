package com.dalritra.android.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritra.android.me.openapi.MeOpenService;
import com.dalritra.android.me.ui.ActivityMain2;
import com.lornerex.R;
import com.lornerex.activity.AppDetailActivity;
import com.lornerex.activity.AppReviewActivity;
import com.lornerex.activity.AppStoreHomeActivity;
import com.lornerex.activity.CatDetailActivity;
import com.lornerex.activity.CategoryAcitivity;
import com.lornerex.activity.CommentListActivity;
import com.lornerex.activity.DownLoadManagerActivity;
import com.lornerex.activity.FullViewActivity;
import com.lornerex.activity.InstallCompleteActivity;
import com.lornerex.activity.UpdateAllApkAcitivity;
import com.lornerex.netutil.XmlParse;
import com.lornerex.util.AppConfigs;
import com.lornerex.util.AppConstants;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app store from the program's start: login, the store button of the work grid, then
 * the store's screens against the stub server's StoreApi; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StoreTest {
    private final UserDriver u = new UserDriver();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // the open API's binder as Android hands it to a bound client, and a mounted SD card
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeOpenService.class),
                Robolectric.setupService(MeOpenService.class).onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Puts a package on the phone (and tells the apps that listen), as the package installer does. */
    private void install(String pkg, int versionCode, String versionName) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionCode = versionCode;
        p.versionName = versionName;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(p);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    private void remove(String pkg) {
        shadowOf(app.getPackageManager()).deletePackage(pkg);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
    }

    /** Launcher → login → work tab → the store button; waits for the first page. */
    private AppStoreHomeActivity openStore() throws Exception {
        u.login(0);
        return reopenStore();
    }

    private AppStoreHomeActivity reopenStore() {
        u.click(com.dalritra.android.me.ry.R.id.main_tab_work);
        u.click(com.dalritra.android.me.ry.R.id.appstore_btn);
        AppStoreHomeActivity home = u.next(AppStoreHomeActivity.class, 10000);
        u.waitFor("移动审批", 15000);
        return home;
    }

    /** The store app of the server's data. */
    private static JSONObject serverApp(String appId) throws Exception {
        JSONArray apps = stubserver.MeServer.get().data.getJSONObject("store").getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("appId").equals(appId)) return apps.getJSONObject(i);
        }
        return null;
    }

    /** The full stars of a star row. */
    private static int stars(View starRow) {
        int n = 0;
        for (int id : new int[] {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5}) {
            ImageView star = (ImageView) starRow.findViewById(id);
            if (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_full) n++;
        }
        return n;
    }

    private int listCount(int id) {
        return ((com.lornerex.refresh.PullToRefreshListView) u.view(id)).getRefreshableView().getCount();
    }

    /** Taps the store list's "tap to load more" footer. */
    private void loadMore() {
        tapFooter(u.view(R.id.pull_to_load_text));
    }

    /** Taps a list footer where its text is: the footer takes the tap, not the list. */
    private void tapFooter(View text) {
        View v = text;
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private void waitToast(String text) throws Exception {
        until(() -> ShadowToast.showedToast(text), 15000);
        assertTrue("no toast " + text, ShadowToast.showedToast(text));
    }

    private String notificationText() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertNotNull("no download notification", n);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Lets the app run until the condition holds, at most ms. */
    private void until(java.util.concurrent.Callable<Boolean> condition, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !condition.call() && System.currentTimeMillis() < end;) u.idle(50);
    }

    private static String texts(View v) {
        return UserDriver.texts(v);
    }

    // ---------------------------------------------------------------- jobs

    /** The store home gets the server from the open API; banners, first page, update badge, pull and load more. */
    @Test
    public void home() throws Exception {
        install("com.dalritra.demo.approve", 2, "1.1");
        openStore();
        u.waitFor("移动审批：审批不再等待", 10000);
        TextView badge = (TextView) u.view(R.id.updatenum);
        until(() -> badge.isShown(), 10000);
        assertEquals("1", badge.getText().toString());
        assertTrue(texts(u.row("移动审批")), texts(u.row("移动审批")).contains("更新"));
        assertTrue(texts(u.row("企业网盘")).contains("下载") && texts(u.row("企业网盘")).contains("未安装"));
        assertFalse(texts(u.row("移动审批")).contains("未安装"));
        assertEquals(5, stars(u.row("会议助手").findViewById(R.id.popular)));
        assertEquals(10, listCount(R.id.lv_allapp));
        u.pull(R.id.lv_allapp); // the header closes again, the list stays
        assertFalse(u.view(R.id.pull_to_refresh_text).isShown());
        assertEquals(10, listCount(R.id.lv_allapp));
        loadMore();
        ListView list = ((com.lornerex.refresh.PullToRefreshListView) u.view(R.id.lv_allapp)).getRefreshableView();
        until(() -> list.getCount() == 12, 10000);
        assertEquals(12, list.getCount());
        list.setSelection(11); // scrolls to the end
        u.waitFor("文档阅读", 2000);
    }

    /** Categories (NAPP007) → a category's apps (NAPP001 with categoryValue) → an app's detail. */
    @Test
    public void categories() throws Exception {
        openStore();
        u.click(R.id.category);
        u.next(CategoryAcitivity.class, 5000);
        u.waitFor("工具", 10000);
        assertTrue(u.shows("办公"));
        String store = AppConfigs.URL_PATH;
        AppConfigs.URL_PATH = "http://127.0.0.1:1/appstore/"; // nothing answers there
        u.tap("工具");
        u.next(CatDetailActivity.class, 5000);
        waitToast("网络异常，加载数据失败！");
        AppConfigs.URL_PATH = store;
        loadMore(); // the user pulls up after the failed first page
        u.waitFor("企业网盘", 10000);
        assertTrue(u.shows("费用报销") && u.shows("离线地图"));
        assertFalse(u.shows("移动审批") || u.shows("会议助手"));
        u.tap("企业网盘");
        u.next(AppDetailActivity.class, 5000);
        u.waitFor("文件随身带，团队共享。", 5000);
    }

    /**
     * An app's detail (header, screenshots full screen, comments NAPP009 and the full list),
     * then a review (NAPP008) whose new average reaches the detail's and the home row's stars.
     */
    @Test
    public void detailAndReview() throws Exception {
        openStore();
        u.tap("移动审批");
        u.next(AppDetailActivity.class, 5000);
        u.waitFor("审批提醒很及时", 10000); // the newest comments first
        assertTrue(u.shows("随时随地处理待办审批。") && u.shows("12次"));
        ViewGroup shots = (ViewGroup) u.view(R.id.gallery_ll);
        assertEquals(2, shots.getChildCount());
        shots.getChildAt(1).performClick();
        FullViewActivity full = u.next(FullViewActivity.class, 5000);
        assertTrue(full.getIntent().getStringExtra("url").endsWith("/appstore/img/s001_2.png"));
        u.back();
        u.click(R.id.loadmore);
        u.next(CommentListActivity.class, 5000);
        u.waitFor("很好用", 10000);
        int count = serverComments("s001").length();
        assertTrue(u.shows("已加载 " + Math.min(5, count) + " / " + count + " 条评论"));
        u.back();

        u.click(R.id.bt_comment);
        u.next(AppReviewActivity.class, 5000);
        u.view(R.id.starll).findViewById(R.id.star1).performClick();
        u.type(R.id.editText, "提醒再多一些就好了");
        u.click(R.id.update_btn);
        // waitFor("") lets a finished screen close
        for (long end = System.currentTimeMillis() + 10000; !(u.current() instanceof AppDetailActivity) && System.currentTimeMillis() < end;) u.waitFor("", 100);
        assertTrue(u.current() instanceof AppDetailActivity); // the review screen closed
        u.waitFor("提醒再多一些就好了", 10000); // the detail reloaded its comments
        assertTrue(u.shows("评论提交成功"));
        JSONObject last = serverComments("s001").getJSONObject(serverComments("s001").length() - 1);
        assertEquals("提醒再多一些就好了", last.getString("comment"));
        assertEquals(UserDriver.user(0).getString("username"), last.getString("userName"));
        int average = Integer.parseInt(serverApp("s001").getString("appScore"));
        assertEquals(average, stars(u.view(R.id.appScore)));
        u.back();
        assertTrue(u.current() instanceof AppStoreHomeActivity);
        assertEquals(average, stars(u.row("移动审批").findViewById(R.id.popular)));
    }

    private static JSONArray serverComments(String appId) throws Exception {
        return stubserver.MeServer.get().data.getJSONObject("store").getJSONObject("comments").getJSONArray(appId);
    }

    /** The bytes the server sends for an app file. */
    private static byte[] serverFile(String path) throws Exception {
        java.io.InputStream in = new java.net.URL("http://" + UserDriver.SERVER + "/appstore/" + path).openStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[65536];
        for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    private String button(String row) {
        return ((TextView) u.row(row).findViewById(R.id.start_or_stop_btn)).getText().toString();
    }

    /** Waits until the row of the current list shows the text. */
    private void waitRow(String name, String text) throws Exception {
        until(() -> texts(u.row(name)).contains(text), 20000);
        assertTrue(texts(u.row(name)), texts(u.row(name)).contains(text));
    }

    /**
     * Download from a list row: the file from the server, the notification, the download count
     * (NAPP011), then install hands the file to the package installer.
     */
    @Test
    public void download() throws Exception {
        openStore();
        int hits = serverApp("s002").getInt("appHitsNum");
        u.row("企业网盘").findViewById(R.id.opration).performClick();
        u.next(DownLoadManagerActivity.class, 5000);
        waitRow("企业网盘", "安装");
        assertTrue(u.shows("下载完成"));
        File apk = new File(AppConstants.SDCARDPATH + "企业网盘.apk");
        assertArrayEquals(serverFile("apk/s002.apk"), Files.readAllBytes(apk.toPath()));
        assertEquals("0个下载中，1个已完成", notificationText());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals(DownLoadManagerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        until(() -> serverApp("s002").getInt("appHitsNum") != hits, 5000);
        assertEquals(hits + 1, serverApp("s002").getInt("appHitsNum"));
        u.click(R.id.start_or_stop_btn);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getPath(), installer.getData().getPath());
    }

    /** The download manager: a download started from the detail, paused, resumed, then deleted with its file. */
    @Test
    public void downloadManager() throws Exception {
        openStore();
        u.tap("离线地图");
        u.next(AppDetailActivity.class, 5000);
        u.click(R.id.download);
        u.next(DownLoadManagerActivity.class, 5000);
        until(() -> "暂停".equals(button("离线地图")), 10000);
        assertTrue(texts(u.row("离线地图")), texts(u.row("离线地图")).matches(".*\\| [0-9]+% \\|.*") && "暂停".equals(button("离线地图")));
        assertTrue(notificationText(), notificationText().startsWith("1个下载中"));
        u.click(R.id.start_or_stop_btn);
        waitRow("离线地图", "已暂停");
        File tmp = new File(AppConstants.SDCARDPATH + "离线地图.apk.tmp");
        long done = tmp.length();
        byte[] whole = serverFile("apk/s004.apk");
        assertTrue(done + " of " + whole.length, done > 0 && done < whole.length);
        u.click(R.id.start_or_stop_btn);
        waitRow("离线地图", "安装");
        assertEquals("bytes=" + done + "-", stubserver.StoreApi.lastRange);
        File apk = new File(AppConstants.SDCARDPATH + "离线地图.apk");
        assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));

        u.click(R.id.delete_btn);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        dialog.findViewById(R.id.sure).performClick();
        u.waitFor("删除成功", 3000);
        assertFalse(u.shows("离线地图"));
        assertFalse(apk.exists());
    }

    /** Installed apps the store knows (NAPP010), their updates (NAPP004): update one, then all. */
    @Test
    public void installedAndUpdates() throws Exception {
        install("com.dalritra.demo.approve", 2, "1.1");
        install("com.dalritra.demo.disk", 4, "1.9");
        install("com.dalritra.demo.meeting", 2, "1.1");
        openStore();
        u.click(R.id.installed);
        u.next(InstallCompleteActivity.class, 5000);
        u.waitFor("会议助手", 10000);
        assertTrue(u.shows("移动审批") && u.shows("企业网盘"));
        assertFalse(u.shows("离线地图"));
        assertTrue(texts(u.row("会议助手")).contains("已安装"));
        u.back();
        u.click(R.id.update);
        u.next(UpdateAllApkAcitivity.class, 5000);
        u.waitFor("企业网盘", 10000);
        assertFalse(u.shows("会议助手"));
        assertTrue(texts(u.row("移动审批")).contains("->1.2"));
        u.row("移动审批").findViewById(R.id.updateBtn).performClick();
        u.next(DownLoadManagerActivity.class, 5000);
        waitRow("移动审批", "安装");
        u.back();
        u.tap("全部更新");
        u.next(DownLoadManagerActivity.class, 5000);
        waitRow("企业网盘", "安装");
        assertTrue(texts(u.row("移动审批")).contains("安装"));
        assertArrayEquals(serverFile("apk/s002.apk"), Files.readAllBytes(new File(AppConstants.SDCARDPATH + "企业网盘.apk").toPath()));
    }

    /** Follow a light app (NAPP006) from its detail; the main app's list shows it; unfollow removes it. */
    @Test
    public void followLightApp() throws Exception {
        openStore();
        u.tap("企业新闻");
        u.next(AppDetailActivity.class, 5000);
        TextView follow = (TextView) u.view(R.id.download);
        assertEquals("关注", follow.getText().toString());
        u.click(R.id.download);
        until(() -> "取消关注".equals(follow.getText().toString()), 10000);
        assertEquals("取消关注", follow.getText().toString());
        u.back();
        u.back();
        assertTrue(u.current() instanceof ActivityMain2);
        u.click(com.dalritra.android.me.ry.R.id.main_tab_knowledge); // its apps sort there
        u.waitFor("企业新闻", 10000);

        u.click(com.dalritra.android.me.ry.R.id.main_tab_apps); // the all-apps screen's store button
        u.click(com.dalritra.android.me.ry.R.id.appstore_btn);
        u.next(AppStoreHomeActivity.class, 10000);
        u.waitFor("企业新闻", 15000);
        u.tap("企业新闻");
        u.next(AppDetailActivity.class, 5000);
        TextView unfollow = (TextView) u.view(R.id.download);
        assertEquals("取消关注", unfollow.getText().toString());
        u.click(R.id.download);
        until(() -> "关注".equals(unfollow.getText().toString()), 10000);
        assertEquals("关注", unfollow.getText().toString());
        u.back();
        u.back();
        u.click(com.dalritra.android.me.ry.R.id.main_tab_knowledge);
        until(() -> !u.shows("企业新闻"), 10000);
        assertFalse(u.shows("企业新闻"));
        assertTrue(u.shows("知识库"));
    }

    /** Installing or removing a package changes its row on the store home. */
    @Test
    public void packageChanges() throws Exception {
        openStore();
        assertTrue(u.row("会议助手").findViewById(R.id.opration).isShown());
        install("com.dalritra.demo.meeting", 2, "1.1");
        u.idle(200);
        assertFalse(u.row("会议助手").findViewById(R.id.opration).isShown());
        assertTrue(texts(u.row("会议助手")), texts(u.row("会议助手")).contains("已是最新版本"));
        remove("com.dalritra.demo.meeting");
        u.idle(200);
        assertTrue(u.row("会议助手").findViewById(R.id.opration).isShown());
        assertFalse(texts(u.row("会议助手")).contains("已是最新版本"));
    }

    // ---------------------------------------------------------------- rules

    /**
     * The XML replies' error paths on the screens: a review the server refuses (success 0) keeps the
     * review screen with a failure toast; no reply at all (server not reachable) gives the list's and
     * the categories' failure toasts.
     */
    @Test
    public void replyErrors() throws Exception {
        openStore();
        u.tap("会议助手");
        u.next(AppDetailActivity.class, 5000);
        u.click(R.id.bt_comment);
        u.next(AppReviewActivity.class, 5000);
        int comments = serverComments("s003").length();
        u.type(R.id.editText, "   "); // only blanks: the client sends it, the server refuses it
        u.click(R.id.update_btn);
        u.waitFor("评论提交失败", 10000);
        assertTrue(u.current() instanceof AppReviewActivity);
        assertEquals(comments, serverComments("s003").length());
        u.back();
        u.back();
        u.back();
        assertTrue(u.current() instanceof ActivityMain2);

        MeContants.setServerAddress("127.0.0.1:1"); // nothing answers there
        u.click(com.dalritra.android.me.ry.R.id.main_tab_work);
        u.click(com.dalritra.android.me.ry.R.id.appstore_btn);
        u.next(AppStoreHomeActivity.class, 10000);
        waitToast("网络异常，加载数据失败！");
        assertFalse(u.view(R.id.loadingBar).isShown());
        assertEquals(0, listCount(R.id.lv_allapp));
        u.click(R.id.category);
        u.next(CategoryAcitivity.class, 5000);
        waitToast("网络连接失败");
    }

    /** How replies are read: each reply keeps its own document, both flags make a reply legal, a non-XML reply is no success. */
    @Test
    public void replyParsing() {
        String list = "<root><baseInfo><isLegal>1</isLegal><success>1</success><errorMessage/></baseInfo><recordInfo><appList>"
                + "<app><appId>a</appId><appName>A</appName><appType>lightApp</appType><appLogoUrl/><appPackagePath/><appScore/>"
                + "<appSize/><appVersion>1</appVersion><appHitsNum/><appDescription/><focusFlag>1</focusFlag><appImgPath/>"
                + "<appPackageName/></app></appList></recordInfo></root>";
        String refused = "<root><baseInfo><isLegal>0</isLegal><success>1</success><errorMessage>unknown user</errorMessage>"
                + "<aveScore>5</aveScore></baseInfo><recordInfo/></root>";
        XmlParse first = new XmlParse(list);
        XmlParse second = new XmlParse(refused); // parsed meanwhile, as the home's three threads do
        java.util.List<com.lornerex.domain.HomeObject> apps = first.getHomeList();
        assertEquals(1, apps.size());
        assertEquals("A", apps.get(0).getName());
        assertEquals(0, apps.get(0).getRating()); // empty score and count read as 0
        assertEquals("0", apps.get(0).getLoadnum());
        assertEquals(17, apps.get(0).getIsWhat()); // a followed light app
        assertTrue(first.isLegal());
        assertFalse(second.isLegal());
        assertEquals("", second.getAveScore());
        assertNull(new XmlParse("<html><body>502 Bad Gateway</body></html>").parseBaseInfo().getSuccess());
        assertNull(new XmlParse("not xml").parseBaseInfo().getSuccess());
    }

    /** Range resumption: a download whose connection drops fails with what it got; retrying asks only for the rest. */
    @Test
    public void resumeAfterDrop() throws Exception {
        openStore();
        stubserver.StoreApi.cutAfter = 300000;
        u.row("离线地图").findViewById(R.id.opration).performClick();
        u.next(DownLoadManagerActivity.class, 5000);
        waitRow("离线地图", "下载失败");
        File tmp = new File(AppConstants.SDCARDPATH + "离线地图.apk.tmp");
        assertEquals(300000, tmp.length());
        assertEquals("继续", button("离线地图"));
        u.click(R.id.start_or_stop_btn);
        waitRow("离线地图", "安装");
        assertEquals("bytes=300000-", stubserver.StoreApi.lastRange);
        assertArrayEquals(serverFile("apk/s004.apk"), Files.readAllBytes(new File(AppConstants.SDCARDPATH + "离线地图.apk").toPath()));
    }

    /**
     * Updates go by version code, as a number: the same version name with a lower code is an update, a
     * higher code ("10" against "5") is not; home rows, the badge and the update list agree.
     */
    @Test
    public void updateByVersionCode() throws Exception {
        install("com.dalritra.demo.approve", 2, "1.2"); // store: code 3, name 1.2
        install("com.dalritra.demo.disk", 10, "1.0"); // store: code 5
        install("com.dalritra.demo.meeting", 2, "0.9"); // store: code 2
        openStore();
        until(() -> u.view(R.id.updatenum).isShown(), 10000);
        assertEquals("1", ((TextView) u.view(R.id.updatenum)).getText().toString());
        assertTrue(u.row("移动审批").findViewById(R.id.opration).isShown());
        assertTrue(texts(u.row("移动审批")).contains("更新"));
        assertFalse(u.row("企业网盘").findViewById(R.id.opration).isShown());
        assertFalse(u.row("会议助手").findViewById(R.id.opration).isShown());
        u.click(R.id.update);
        u.next(UpdateAllApkAcitivity.class, 5000);
        u.waitFor("移动审批", 10000);
        assertFalse(u.shows("企业网盘") || u.shows("会议助手"));
    }

    /** Paging's end: an empty next page adds nothing (home list) and says there is no more (comments). */
    @Test
    public void pagingEnds() throws Exception {
        openStore();
        ListView list = ((com.lornerex.refresh.PullToRefreshListView) u.view(R.id.lv_allapp)).getRefreshableView();
        loadMore();
        until(() -> list.getCount() == 12, 10000);
        TextView footer = (TextView) u.view(R.id.pull_to_load_text);
        loadMore(); // page 3 is empty
        assertEquals("正在加载…", footer.getText().toString());
        until(() -> "点击加载更多".equals(footer.getText().toString()), 10000);
        assertEquals(12, list.getCount());
        java.util.Set<String> names = new java.util.HashSet<String>();
        for (int i = 0; i < list.getCount(); i++) names.add(((com.lornerex.domain.HomeObject) list.getItemAtPosition(i)).getName());
        assertEquals(12, names.size());

        u.tap("移动审批");
        u.next(AppDetailActivity.class, 5000);
        u.waitFor("很好用", 10000);
        u.click(R.id.loadmore);
        u.next(CommentListActivity.class, 5000);
        int count = serverComments("s001").length();
        u.waitFor("已加载 " + Math.min(5, count) + " / " + count + " 条评论", 10000);
        assertTrue(count <= 5); // one page
        tapFooter(u.view(R.id.footview_text));
        waitToast("没有更多数据了");
        assertTrue(u.shows("已加载 " + count + " / " + count + " 条评论"));
    }
}
