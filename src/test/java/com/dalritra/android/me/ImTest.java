package com.dalritra.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalritra.android.UltraApplocationWapper;
import com.dalritra.android.me.im.RongCloudAssortMessageManager;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.service.ForegroundService;
import com.dalritra.android.me.ui.ActivitGroupNameCreate;
import com.dalritra.android.me.ui.ActivityActionBarFragment;
import com.dalritra.android.me.ui.ActivityActionBarFragment3;
import com.dalritra.android.me.ui.ActivityAddrbookSeletor;
import com.dalritra.android.me.ui.ActivityEmployeeDetail;
import com.dalritra.android.me.ui.ActivityEnterPriseGroup;
import com.dalritra.android.me.ui.ActivityGloabSearch;
import com.dalritra.android.me.ui.ActivityGroupInformation;
import com.dalritra.android.me.ui.ActivityIM;
import com.dalritra.android.me.ui.ActivityLaunch;
import com.dalritra.android.me.ui.ActivityLocation;
import com.dalritra.android.me.ui.ActivityMain2;
import com.dalritra.android.me.ui.ActivityModeChange;
import com.dalritra.android.me.ui.ActivityServiceIM;
import com.dalritra.android.me.ui.ActivitySession;
import com.dalritra.android.me.ui.ActivitySessionSearch;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.AppsApi;
import stubserver.ImApi;
import stubserver.MeServer;

/**
 * IM (sessions, chats, groups) from the launcher against the stub server and its IM relay:
 * zhangsan uses the app, the second user lisi is a plain relay client of the test (its IM token comes
 * from getIMConfig with the boot token its sso token gives). One test a job, then the rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAsyncQueryPosted.class)
public class ImTest {
    private final UserDriver u = new UserDriver();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Messages queued for zhangsan by earlier tests would arrive at the login: the relay is emptied first. */
    @Before
    public void emptyRelay() throws Exception {
        MeServer.start();
        new Peer(0).poll();
    }

    @After
    public void noOtherHost() {
        String blocked = UserDriver.blocked.toString();
        UserDriver.blocked.clear();
        assertEquals("calls to other hosts", "[]", blocked);
    }

    /** A user of the relay outside the app: signed in with its sso token, holding an IM token and a connection. */
    static class Peer {
        final String token;
        final String conn;

        Peer(int user) throws Exception {
            String boot = new JSONObject(MeServer.des3Decode(post("/OpenCA/getBootToken", "clientId=&encodePass=&chinaMobileToken="
                    + UserDriver.user(user).getString("ssoToken")))).getString("tokenCode");
            token = new JSONObject(post("/MeOpen/mobile/getIMConfig", "type=&token=" + boot)).getJSONObject("body").getString("rongToken");
            conn = new JSONObject(post("/imrelay/connect", "token=" + enc(token))).getString("conn");
        }

        /** The texts the relay has for this user now, each as "sender>target:text". */
        List<String> poll() throws Exception {
            JSONArray a = new JSONObject(post("/imrelay/poll", "token=" + enc(token) + "&conn=" + conn + "&wait=0")).getJSONArray("messages");
            List<String> out = new ArrayList<String>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                out.add(m.getString("sender") + ">" + m.getString("targetId") + ":" + m.optString("kind") + ":" + m.optString("content"));
            }
            return out;
        }

        void send(boolean group, String target, String text) throws Exception {
            JSONObject m = new JSONObject().put("type", group ? 3 : 1).put("targetId", target).put("kind", "text").put("content", text);
            assertEquals(0, new JSONObject(post("/imrelay/send", "token=" + enc(token) + "&message=" + enc(m.toString()))).getInt("code"));
        }
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + UserDriver.SERVER + path).openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        in.close();
        return new String(buf.toByteArray(), "UTF-8");
    }

    /** A new group on the server (its own id, so tests do not meet); returns the id. */
    static String group(String name, String creator, String... members) throws Exception {
        String gid = "t" + System.nanoTime();
        synchronized (MeServer.get().data) {
            MeServer.get().data.getJSONArray("groups").put(new JSONObject().put("gid", gid).put("gname", name)
                    .put("creator", creator).put("members", new JSONArray(Arrays.asList(members))));
        }
        return gid;
    }

    /** The server's group: "creator:member,member", or "" when it is gone. */
    static String serverGroup(String gid) throws Exception {
        synchronized (MeServer.get().data) {
            JSONArray groups = MeServer.get().data.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.getJSONObject(i);
                if (gid.equals(g.optString("gid"))) {
                    StringBuilder sb = new StringBuilder(g.getString("creator")).append(":");
                    for (int j = 0; j < g.getJSONArray("members").length(); j++) sb.append(j > 0 ? "," : "").append(g.getJSONArray("members").getString(j));
                    return sb.toString();
                }
            }
        }
        return "";
    }

    private UltraMeApplication ultra() {
        return (UltraMeApplication) ((UltraApplocationWapper) app).getApp();
    }

    /** Logs zhangsan in from the launcher and opens the sessions tab. */
    private ActivityMain2 sessions() throws Exception {
        ActivityMain2 main = u.login(0);
        u.click(R.id.main_tab_message);
        return main;
    }

    /** Lets the session list refresh (it redraws 200 ms after a change) until it shows the text. */
    private void arrives(String text) {
        for (int i = 0; i < 60 && !u.shows(text); i++) u.later(250);
        assertTrue("\"" + text + "\" not shown: " + UserDriver.texts(u.current()), u.shows(text));
    }

    /** The unread badge of the session row showing text ("" when hidden). */
    private String badge(String text) {
        return shown((TextView) u.row(text).findViewById(R.id.newnotice));
    }

    private String tabBadge() {
        return shown((TextView) ((View) u.view(R.id.main_tab_message).getParent()).findViewById(R.id.newnotice));
    }

    /** The tab badge counts what the rows' badges count (apps may add a welcome message at any time). */
    private void assertTabCountsRows() {
        ViewGroup list = (ViewGroup) u.view(R.id.contactsList);
        int sum = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView b = (TextView) list.getChildAt(i).findViewById(R.id.newnotice);
            if (b != null && !shown(b).isEmpty()) sum += Integer.parseInt(shown(b));
        }
        assertEquals(sum == 0 ? "" : String.valueOf(sum), tabBadge());
    }

    private static String shown(TextView t) {
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** In a chat: types the text and taps send. */
    private void say(String text) {
        u.type(io.rong.imkit.R.id.rc_input, text);
        u.click(io.rong.imkit.R.id.rc_send);
    }

    /** In a group chat: taps the info icon that the chat puts on its action bar. */
    private void openGroupInformation() {
        ViewGroup bar = (ViewGroup) u.view(io.rong.imkit.R.id.rc_actionbar);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        u.next(ActivityGroupInformation.class, 5000);
    }

    /** Waits (bounded) until the user's relay queue has the entry, and returns all it got. */
    private List<String> receives(Peer p, String entry) throws Exception {
        List<String> got = new ArrayList<String>();
        for (int i = 0; i < 50 && !got.contains(entry); i++) {
            got.addAll(p.poll());
            if (!got.contains(entry)) u.idle(100);
        }
        assertTrue(entry + " not in " + got, got.contains(entry));
        return got;
    }

    /** Lisi's message arrives in the list and the chat; the answer reaches lisi. */
    @Test
    public void secondUsersMessageArrivesAndIsAnswered() throws Exception {
        sessions();
        Peer lisi = new Peer(1);
        lisi.send(false, "zhangsan", "下午三点开会");
        arrives("下午三点开会");
        assertTrue(UserDriver.texts(u.row("下午三点开会")).contains("李四"));
        assertEquals("http://" + UserDriver.SERVER + "/MeOpen/portrait/lisi_head_160.jpg",
                ultra().getSessionManager().getSessionList().get("lisi").getIconPath());
        assertEquals("1", badge("下午三点开会"));
        assertTabCountsRows();

        u.tap("下午三点开会");
        ActivityActionBarFragment chat = u.next(ActivityActionBarFragment.class, 5000);
        assertEquals("lisi", chat.getIntent().getStringExtra("sipId"));
        assertTrue(u.shows("李四") && u.shows("下午三点开会"));
        say("收到，准时到");
        assertTrue(u.shows("收到，准时到"));
        receives(lisi, "zhangsan>zhangsan:text:收到，准时到");
        lisi.send(false, "zhangsan", "好的");
        u.waitFor("好的", 5000);

        u.back();
        u.later(500);
        assertEquals("", badge("好的"));
        assertTabCountsRows();
    }

    /** From the employee detail with the history; the portrait opens the detail, "send location" sends where the device is. */
    @Test
    public void chatFromEmployeeDetailWithPortraitAndLocation() throws Exception {
        Peer lisi = new Peer(1);
        lisi.send(false, "zhangsan", "看到请回电");
        u.login(0);
        u.click(R.id.main_tab_contacts);
        u.tap("李四");
        u.next(ActivityEmployeeDetail.class, 5000);
        u.click(R.id.liaotian);
        u.next(ActivityActionBarFragment.class, 5000);
        u.waitFor("看到请回电", 5000);
        say("马上回");
        receives(lisi, "zhangsan>zhangsan:text:马上回");

        u.row("看到请回电").findViewById(io.rong.imkit.R.id.rc_portrait).performClick();
        ActivityEmployeeDetail detail = u.next(ActivityEmployeeDetail.class, 5000);
        assertEquals("lisi", detail.getIntent().getStringExtra("userAccount"));
        assertTrue(u.shows("lisi@example.com"));
        assertNotEquals(View.VISIBLE, u.view(R.id.liaotian).getVisibility());
        u.back();

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        u.click(io.rong.imkit.R.id.rc_location);
        u.next(ActivityLocation.class, 5000);
        List<String> got = new ArrayList<String>();
        for (int i = 0; i < 50 && got.isEmpty(); i++) {
            u.idle(100);
            got.addAll(lisi.poll());
        }
        assertEquals("[zhangsan>zhangsan:location:]", got.toString());
        u.waitFor(app.getString(R.string.location), 5000);
    }

    /** A message of a group made after the login opens the group chat, whose answer reaches the members and whose icon opens the group info. */
    @Test
    public void groupChat() throws Exception {
        sessions();
        String gid = group("周会群", "lisi", "lisi", "zhangsan");
        Peer lisi = new Peer(1);
        lisi.send(true, gid, "周会改到周五");
        arrives("周会改到周五");
        assertTrue(UserDriver.texts(u.row("周会改到周五")).contains("周会群"));
        u.tap("周会改到周五");
        ActivityActionBarFragment3 chat = u.next(ActivityActionBarFragment3.class, 5000);
        assertEquals(gid, chat.getIntent().getStringExtra("gid"));
        assertTrue(u.shows("周会群") && u.shows("李四"));
        say("收到");
        receives(lisi, "zhangsan>" + gid + ":text:收到");

        openGroupInformation();
        u.waitFor("李四", 5000);
        assertTrue(u.shows("张三"));
    }

    /** The members from getGroup; remove one, add one through the selector, clear the history, mute, leave. */
    @Test
    public void groupInformation() throws Exception {
        String gid = group("项目组", "zhangsan", "zhangsan", "lisi", "wangwu");
        sessions();
        new Peer(1).send(true, gid, "项目启动");
        arrives("项目启动");
        u.tap("项目启动");
        u.next(ActivityActionBarFragment3.class, 5000);
        openGroupInformation();
        u.waitFor("王五", 5000);
        assertTrue(u.shows("张三") && u.shows("李四"));

        u.longTap("王五");
        u.row("王五").findViewById(R.id.delete_group_people).performClick();
        u.idle(500);
        assertFalse(u.shows("王五"));
        assertEquals("zhangsan:zhangsan,lisi", serverGroup(gid));

        u.tap("+");
        u.next(ActivityAddrbookSeletor.class, 5000);
        u.waitFor("王五", 5000);
        u.tap("王五");
        u.click(R.id.titleBar_ok);
        u.waitFor("王五", 5000);
        assertEquals("zhangsan:zhangsan,lisi,wangwu", serverGroup(gid));

        u.click(R.id.relativeLayout_group);
        u.click(R.id.yes);
        assertTrue(RongIM.getInstance().getRongIMClient().getMessages(RongIMClient.ConversationType.GROUP, gid).isEmpty());

        assertTrue(ultra().getConfig().isGroupRing(true, gid));
        u.click(R.id.group_switch1);
        assertFalse(ultra().getConfig().isGroupRing(true, gid));

        u.click(R.id.exit_Group);
        u.click(R.id.yes);
        u.next(ActivityEnterPriseGroup.class, 5000);
        u.idle(500);
        assertFalse(u.shows("项目组"));
        assertEquals("lisi:lisi,wangwu", serverGroup(gid));
        assertFalse(ultra().getSessionManager().getSessionList().containsKey(gid));
    }

    /** The enterprise group list, and a new group made through the selector and the name screen. */
    @Test
    public void enterpriseGroupsAndCreate() throws Exception {
        String gid = group("市场部群", "lisi", "lisi", "zhangsan");
        u.login(0);
        u.click(R.id.main_tab_contacts);
        u.click(R.id.enterPriseGroup);
        u.next(ActivityEnterPriseGroup.class, 5000);
        u.waitFor("市场部群", 5000);
        u.click(R.id.titleBar_add);
        u.next(ActivityAddrbookSeletor.class, 5000);
        u.waitFor("王五", 5000);
        u.tap("王五");
        u.tap("赵六");
        u.click(R.id.titleBar_ok);
        u.next(ActivitGroupNameCreate.class, 5000);
        u.type(R.id.groupName_editText, "新品讨论组");
        JSONObject zhaoliu = MeServer.get().data.getJSONArray("users").getJSONObject(3);
        zhaoliu.put("account", "zhaoliu.gone"); // the server refuses a group with a member it does not know
        u.click(R.id.group_setUp);
        u.waitFor("创建群组失败", 5000);
        zhaoliu.put("account", "zhaoliu");
        u.click(R.id.group_setUp); // the user tries again
        u.next(ActivityEnterPriseGroup.class, 5000);
        u.waitFor("新品讨论组", 5000);
        assertTrue(u.shows("(3)") && u.shows("市场部群"));
        String created = null;
        for (String g : RongCloudAssortMessageManager.getInstance(ultra()).getGroups().keySet()) {
            if ("新品讨论组".equals(RongCloudAssortMessageManager.getInstance(ultra()).getGroups().get(g))) created = g;
        }
        assertEquals("zhangsan:zhangsan,wangwu,zhaoliu", serverGroup(created));
        assertNotEquals(gid, created);
        u.tap("新品讨论组");
        ActivityActionBarFragment3 chat = u.next(ActivityActionBarFragment3.class, 5000);
        assertEquals(created, chat.getIntent().getStringExtra("gid"));
    }

    /** A long-press deletes a session from the list (and from the stored sessions). */
    @Test
    public void deleteSessionByLongPress() throws Exception {
        sessions();
        new Peer(1).send(false, "zhangsan", "这条会被删掉");
        arrives("这条会被删掉");
        u.longTap("这条会被删掉");
        u.tap(app.getString(com.lornerex.R.string.delete));
        u.tap(app.getString(android.R.string.ok));
        u.later(300);
        assertFalse(u.shows("这条会被删掉"));
        assertFalse(ultra().getSessionManager().getSessionList().containsKey("lisi"));
        assertTrue(MeDbReq.getInstence(app).QuerySQL("select senderId from commonsession where senderId = ?", "lisi").isEmpty());
    }

    /** The global search (an app), the session search and the legacy session tab (a chat through ActivityIM). */
    @Test
    public void searchesOpenWhatTheyFind() throws Exception {
        boolean changeable = MeContants.MODE_CHANGEABLE;
        MeContants.MODE_CHANGEABLE = true;
        try {
            sessions();
            new Peer(1).send(false, "zhangsan", "搜索我");
            arrives("搜索我");
            View titleBar = u.view(R.id.titleBar);
            int height = titleBar.getHeight();
            u.view(R.id.et_search_keyword).requestFocus();
            u.later(1000);
            u.next(ActivityGloabSearch.class, 5000);
            u.type(R.id.et_search_keyword, "移动");
            u.idle(200);
            u.tap("移动办公");
            ActivityServiceIM service = u.next(ActivityServiceIM.class, 5000);
            assertEquals("OA", service.getIntent().getStringExtra("appKey"));
            u.back();
            u.later(1000);
            assertEquals(height, titleBar.getLayoutParams().height);

            u.launch(ActivitySessionSearch.class, null);
            u.type(R.id.et_search_keyword, "李");
            u.idle(200);
            u.tap("李四");
            u.next(ActivityIM.class, 5000);
            ActivityActionBarFragment chat = u.next(ActivityActionBarFragment.class, 5000);
            assertEquals("lisi", chat.getIntent().getStringExtra("sipId"));
            assertTrue(u.shows("搜索我"));
            u.back();

            // an older version's chat history, which only the legacy tab lists
            MeDbReq db = MeDbReq.getInstence(app);
            db.ExecuteSQL("insert into HISTORY_IMS(from_uri,to_uri,time_stamp,msg_type,msg_body,msg_body_type,msg_id,msg_report) values(?,?,?,?,?,?,?,?)",
                    "wangwu", "zhangsan", "2015-06-01 09:00:00", "IM", "旧版本的消息", "text", "old1", "YES");
            db.ExecuteSQL("insert into LATEST_HISTORY_IMS(other_uri,time_stamp,msg_id) values(?,?,?)", "wangwu", "2015-06-01 09:00:00", "old1");
            u.click(R.id.main_tab_more);
            u.click(R.id.change_show_mode);
            u.next(ActivityModeChange.class, 5000);
            u.tap("经典模式");
            ActivityMain2 main = u.next(ActivityMain2.class, 10000);
            u.later(500);
            assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof ActivitySession);
            u.waitFor("旧版本的消息", 5000);
            u.tap("旧版本的消息");
            u.next(ActivityIM.class, 5000);
            chat = u.next(ActivityActionBarFragment.class, 5000);
            assertEquals("wangwu", chat.getIntent().getStringExtra("sipId"));
        } finally {
            MeContants.MODE_CHANGEABLE = changeable;
        }
    }

    /** The routing rule: messages from sip:dalritra go to the app messages, from sip:ultrapoweroa to the schedule, the rest to the list. */
    @Test
    public void routingBySender() throws Exception {
        sessions();
        AppsApi.push(MeServer.get(), "zhangsan", new JSONObject().put("appKey", "OA").put("msgId", "r1").put("msgType", "appmessage")
                .put("title", "审批提醒").put("body", new JSONArray()), true);
        ImApi.deliver("sip:ultrapoweroa", "zhangsan", new JSONObject().put("action", "add").put("pid", "r-" + System.nanoTime())
                .put("yusercode", "lisi").put("username", "李四").put("meetingday", "2030-01-02").put("starttime", "09:00")
                .put("endtime", "10:00").put("title", "路由测试会").put("roomname", "一号会议室").put("corpmancode", "zhangsan").toString());
        new Peer(1).send(false, "zhangsan", "普通消息");
        arrives("普通消息");
        arrives("审批提醒");
        assertTrue(UserDriver.texts(u.row("审批提醒")).contains("移动办公"));
        for (int i = 0; i < 50 && MeDbReq.getInstence(app).QuerySQL("select * from " + MeDbHelper.TABLE_Schedule_Meeting + " where title = ?", "路由测试会").isEmpty(); i++) u.idle(100);
        assertFalse(MeDbReq.getInstence(app).QuerySQL("select * from " + MeDbHelper.TABLE_Schedule_Meeting + " where title = ?", "路由测试会").isEmpty());
        assertEquals("[lisi]", ultra().getSessionManager().getSessionList().keySet().toString());
        assertFalse(u.shows("sip:dalritra") || u.shows("sip:ultrapoweroa") || u.shows(app.getString(R.string.unknownUser)));
    }

    /** In the background each private or group message posts a notification that opens its chat. */
    @Test
    public void backgroundNotificationOpensTheChat() throws Exception {
        String gid = group("通知群", "lisi", "lisi", "zhangsan");
        u.alsoRun.add(ForegroundService.class);
        sessions();
        Peer lisi = new Peer(1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        u.home();
        u.later(1500);
        lisi.send(false, "zhangsan", "后台时的消息");
        Notification n = null;
        for (int i = 0; i < 50 && (n == null || !"后台时的消息".equals(String.valueOf(n.tickerText))); i++) {
            u.idle(100);
            n = shadowOf(nm).getNotification(R.string.app_name);
        }
        assertEquals("李四", String.valueOf(shadowOf(n).getContentTitle()));
        n.contentIntent.send();
        u.next(ActivityActionBarFragment.class, 5000);
        assertTrue(u.shows("后台时的消息"));

        u.home();
        u.later(1500);
        lisi.send(true, gid, "群里的后台消息");
        for (int i = 0; i < 50 && !"群里的后台消息".equals(String.valueOf(n.tickerText)); i++) {
            u.idle(100);
            n = shadowOf(nm).getNotification(R.string.app_name);
        }
        assertEquals("通知群", String.valueOf(shadowOf(n).getContentTitle()));
        n.contentIntent.send();
        ActivityActionBarFragment3 chat = u.next(ActivityActionBarFragment3.class, 5000);
        assertEquals(gid, chat.getIntent().getStringExtra("gid"));
        assertTrue(u.shows("群里的后台消息"));
    }

    /** Rule: each conversation counts its unread messages, the tab the sum; reading a chat (and what arrives while it is open) counts none. */
    @Test
    public void unreadCounts() throws Exception {
        String gid = group("计数群", "lisi", "lisi", "zhangsan");
        sessions();
        Peer lisi = new Peer(1);
        lisi.send(false, "zhangsan", "第一条");
        lisi.send(false, "zhangsan", "第二条");
        lisi.send(true, gid, "群消息");
        arrives("第二条");
        arrives("群消息");
        assertEquals("2", badge("第二条"));
        assertEquals("1", badge("群消息"));
        assertTabCountsRows();

        u.tap("群消息");
        u.next(ActivityActionBarFragment3.class, 5000);
        u.back();
        u.later(500);
        assertEquals("", badge("群消息"));
        assertEquals("2", badge("第二条"));
        assertTabCountsRows();

        u.tap("第二条");
        u.next(ActivityActionBarFragment.class, 5000);
        lisi.send(false, "zhangsan", "第三条");
        u.waitFor("第三条", 5000);
        u.back();
        u.later(500);
        assertEquals("", badge("第三条"));
        assertTabCountsRows();
    }

    /** Rule: a connect runs the after-connect chain once (no second "connected"); a login elsewhere (status 6) signs this one out. */
    @Test
    public void statusChanges() throws Exception {
        sessions();
        u.later(1000);
        assertEquals(1, UserDriver.calls("/imrelay/connect").size());
        assertEquals(1, UserDriver.calls("/MeOpen/mobile/getGroupList").size());
        assertEquals(RongIM.ConnectionStatusListener.ConnectionStatus.CONNECTED, RongIM.getInstance().getCurrentConnectionStatus());

        new Peer(0);
        u.next(ActivityLaunch.class, 10000);
        assertTrue(u.shows(app.getString(R.string.another_place)));
        assertEquals(1, UserDriver.calls("/MeOpen/mobile/getGroupList").size());
    }

    /** Rule: leaving drops the group for oneself only; a member who is not the creator cannot remove the creator. */
    @Test
    public void leavingVersusRemoving() throws Exception {
        String gid = group("李四的群", "lisi", "lisi", "zhangsan", "wangwu");
        sessions();
        new Peer(1).send(true, gid, "欢迎");
        arrives("欢迎");
        u.tap("欢迎");
        u.next(ActivityActionBarFragment3.class, 5000);
        openGroupInformation();
        u.waitFor("李四", 5000);

        u.longTap("李四");
        u.row("李四").findViewById(R.id.delete_group_people).performClick();
        u.waitFor(app.getString(R.string.operation_failure), 5000);
        assertTrue(u.shows("李四"));
        assertEquals("lisi:lisi,zhangsan,wangwu", serverGroup(gid));

        u.click(R.id.exit_Group);
        u.click(R.id.yes);
        u.next(ActivityEnterPriseGroup.class, 5000);
        assertEquals("lisi:lisi,wangwu", serverGroup(gid));
        assertFalse(ultra().getSessionManager().getSessionList().containsKey(gid));
    }
}
