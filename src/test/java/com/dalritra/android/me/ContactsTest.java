/*
 * Drives the enterprise address book end to end against the stub server's JSON data, then checks
 * the sort rule and the exported content provider directly. Each test edits the live server data
 * under its lock, and the @Before/@After pair snapshots and restores the "users", "departments"
 * and "groups" arrays and clears the "stub.usernum" count. Screens are read through the static
 * helpers: rows() for the visible list, chips() for the selector's chosen people, and column() for
 * provider cursors. Tests that edit the data after login wait first, so the app learns of the
 * edits only through an update check, a pull, a sync or a restart.
 */
package com.dalritra.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dalritra.android.client.fragment.ContactsContentFragment;
import com.dalritra.android.me.provider.MeContactsUri;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.*;
import com.dalritra.android.me.ui.adapter.MeContactsComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The enterprise address book: each job from the program's start (launcher, login, the contacts
 * tab or the screen that opens it) against the stub server's data file, then the rules the jobs rest on.
 * The data: 李四 (市场部 105), 王五 (测试部 104, under 研发中心 102), 张三 (软件部 103, the user), 赵六 and
 * 1号前台 (总经理办公室 101), 周八 (华南分公司 2101, whose id holds "101"). A tall screen shows every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp", shadows = ShadowAsyncQueryPosted.class)
public class ContactsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh driver.
     */
    private final UserDriver u = new UserDriver();
    /**
     * The server data as it was before the test, kept as a JSON string so later edits to the live
     * object do not reach it.
     */
    private String saved;

    /**
     * Runs before each test so restoreServerData always has a snapshot to go back to.
     */
    @Before
    public void keepServerData() throws Exception {
        // Starts the server first so that data() has a server to read from when the snapshot is
        // taken.
        stubserver.MeServer.start();
        saved = data().toString();
    }

    @After
    public void restoreServerData() throws Exception {
        // Some tests set the person count; clearing it keeps the next test at the server's own
        // value.
        System.clearProperty("stub.usernum");
        // Only the three edited arrays are put back, and each replaces the mutated array as a
        // whole.
        JSONObject old = new JSONObject(saved);
        // Takes the same lock the tests hold while editing, so the server never sees a
        // half-restored data set.
        synchronized (data()) {
            for (String key : new String[] { "users", "departments", "groups" }) data().put(key, old.get(key));
        }
    }

    /** At the count (5000: everyone): A–Z with "#" last, the letter bar jumps; no "address book failed" after login. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void contactsTabListsEveryoneAToZ() throws Exception {
        // 5000 is the count at which everyone is still downloaded; the tests past the count use
        // 5001.
        System.setProperty("stub.usernum", "5000");
        u.login(0);
        assertFalse(u.shows(str(R.string.fail_book)));
        u.click(R.id.main_tab_contacts);
        u.waitFor("李四", 10000);
        // Each row reads "letter | name | mobile", and only the first row of a letter group shows
        // the letter.
        assertTrue(rows(u).startsWith("L | 李四 | 13800000002 / W | 王五 | 13800000003 / Z | 张三 "));
        // The short screen set on this test cannot show the whole list, and 1号前台 sorts last under
        // "#".
        assertFalse(u.shows("1号前台"));
        // The jump must bring the "#" group into view, so the end of the list is now what is laid
        // out.
        tapLetter(u, "#");
        u.idle(100);
        assertTrue(rows(u), rows(u).endsWith("赵六 | 13800000004 / 周八 | 13800000008 / # | 1号前台 / "));
    }

    /** The update check shows the hint and the tab's "new" badge; a pull brings added, changed and removed people. */
    @Test
    public void updateBadgeAndPullToRefresh() throws Exception {
        u.login(0);
        // The server edits below come after this pause, so they can reach the app only as updates.
        u.elapse(1500);
        synchronized (data()) {
            // State 1 is an added person, 2 a changed one and 3 a removed one, each stamped with
            // updated 5.
            users().put(new JSONObject("{account:'sunqi',username:'孙七',mobile:'13800000007',deptid:'105',updated:5,state:1}"));
            user("lisi").put("mobile", "13900000002").put("updated", 5).put("state", 2);
            user("wangwu").put("updated", 5).put("state", 3);
            // rules: an "added" person the app has already (back with a new mobile), a "changed" one it lacks
            user("zhaoliu").put("mobile", "13900000004").put("updated", 5).put("state", 1);
            // 钱九 is "changed" but the app never had him; the expected rows show he is inserted
            // rather than dropped.
            users().put(new JSONObject("{account:'qianjiu',username:'钱九',mobile:'13800000009',deptid:'104',updated:5,state:2}"));
        }
        u.click(R.id.main_tab_contacts);
        u.waitFor(str(R.string.contacts_have_updates), 10000);
        // The badge is found by the tab's parent view, see texts().
        assertTrue(texts(R.id.main_tab_contacts, "new"));
        u.pull(R.id.androidRefreshLayout);
        u.elapse(1000);
        // Worked result: 李四 has the new mobile, 钱九 and 孙七 are added, 王五 is gone, and 赵六, "added"
        // while already present, keeps one row with his new mobile.
        assertEquals("L | 李四 | 13900000002 / Q | 钱九 | 13800000009 / S | 孙七 | 13800000007 / Z | 张三 | 13800000001 / "
                + "周八 | 13800000008 / 赵六 | 13900000004 / # | 1号前台 / ", rows(u));
        // After the pull both the hint and the badge clear, so a later update check starts from
        // nothing pending.
        assertFalse(u.shows(str(R.string.contacts_have_updates)));
        assertFalse(texts(R.id.main_tab_contacts, "new"));
    }

    /** A department of the tree lists its people and its sub-departments' (an id inside another's, 101 in 2101, is not taken). */
    @Test
    public void orgTreeDepartmentListsItsPeople() throws Exception {
        u.login(0);
        u.elapse(1500);
        u.click(R.id.main_tab_contacts);
        u.waitFor("李四", 10000);
        u.tap(str(R.string.contacts_org));
        u.elapse(500);
        // The expand icon opens the branch without listing its people, which tapping the name
        // does.
        u.row("研发中心").findViewById(R.id.treeViewExtendIcon).performClick();
        u.idle(100);
        assertTrue(u.shows("软件部") && u.shows("测试部"));
        u.tap("研发中心");
        u.elapse(500);
        // 研发中心 (102) has no people of its own; 王五 (104) and 张三 (103) come from its two
        // sub-departments.
        assertEquals("W | 王五 | 13800000003 / Z | 张三 | 13800000001 / ", rows(u));
        assertEquals("研发中心", text(R.id.titleBar_title));
        u.tap(str(R.string.contacts_org));
        u.elapse(500);
        u.tap("总经理办公室");
        u.elapse(500);
        // 周八's department 2101 holds "101", yet he is not listed, so the match is not a plain
        // substring of the id.
        assertEquals("Z | 赵六 | 13800000004 / # | 1号前台 / ", rows(u));
    }

    /**
     * Past the count (5001): only the user's department; a department's download icon fetches its
     * people and marks it downloaded, but not 市场二部 (1050), whose id starts with the same digits.
     */
    @Test
    public void pastTheCountOwnDepartmentThenOnRequest() throws Exception {
        // One past the count: the app downloads only the user's own department at first.
        System.setProperty("stub.usernum", "5001");
        synchronized (data()) {
            // 1050 starts with the digits of 市场部's 105, which checks that the download of 105 is
            // not taken as a prefix match.
            data().getJSONArray("departments").put(new JSONObject("{id:'1050',name:'市场二部',path:'.1050'}"));
            users().put(new JSONObject("{account:'qianjiu',username:'钱九',mobile:'13800000009',deptid:'1050'}"));
        }
        u.login(0);
        u.elapse(1500);
        u.click(R.id.main_tab_contacts);
        u.elapse(1000);
        // Only 张三 is listed, because 软件部 is the only department downloaded.
        assertEquals("Z | 张三 | 13800000001 / ", rows(u));
        u.tap(str(R.string.contacts_org));
        u.elapse(500);
        u.tap("市场部");
        // A department whose people are not here yet shows the downloaded_department text instead
        // of a list.
        u.waitFor(str(R.string.downloaded_department), 2000);
        View icon = u.row("市场部").findViewById(R.id.treeViewdownLoadIcon);
        // xiazai marks a department not yet downloaded; after the download the icon becomes
        // xiazai_a.
        assertEquals(R.drawable.xiazai, shadowOf(icon.getBackground()).getCreatedFromResId());
        icon.performClick();
        u.elapse(1500);
        assertEquals("L | 李四 | 13800000002 / ", rows(u));
        assertEquals("市场部", text(R.id.titleBar_title));
        u.tap(str(R.string.contacts_org));
        u.elapse(500);
        icon = u.row("市场部").findViewById(R.id.treeViewdownLoadIcon);
        assertEquals(R.drawable.xiazai_a, shadowOf(icon.getBackground()).getCreatedFromResId());
        icon = u.row("市场二部").findViewById(R.id.treeViewdownLoadIcon);
        // 市场二部 keeps the not-downloaded icon although its id begins with 105.
        assertEquals(R.drawable.xiazai, shadowOf(icon.getBackground()).getCreatedFromResId());
        icon.performClick();
        u.elapse(1500);
        // The second download lists only 钱九, the one person of 1050.
        assertEquals("Q | 钱九 | 13800000009 / ", rows(u));
    }

    /** The detail from the list (fetched once, then cached), its SMS and call buttons, chat, and from a chat avatar. */
    @Test
    public void employeeDetail() throws Exception {
        u.login(0);
        u.elapse(1500);
        u.click(R.id.main_tab_contacts);
        u.waitFor("李四", 10000);
        u.tap("李四");
        u.next(ActivityEmployeeDetail.class, 3000);
        // The e-mail address comes from the server's detail, so waiting for it waits for the
        // fetch.
        u.waitFor("lisi@example.com", 5000);
        assertTrue(u.shows("市场部") && u.shows("010-80000002") && u.shows("总部大楼5层"));
        u.tap(str(R.string.contacts_sms));
        assertEquals("smsto:13800000002", started(Intent.ACTION_SENDTO));
        u.tap(str(R.string.contacts_call));
        // The call button dials the mobile; the tel_iv icon below dials the office number instead.
        assertEquals("tel:13800000002", started("android.intent.action.CALL"));
        u.click(R.id.tel_iv);
        assertEquals("tel:010-80000002", started("android.intent.action.CALL"));
        u.back();
        u.tap("李四");
        u.next(ActivityEmployeeDetail.class, 3000);
        u.waitFor("lisi@example.com", 5000);
        // The detail was opened twice, but the server saw one getuserinfo request, so the second
        // open came from the cache.
        assertEquals(1, UserDriver.calls("/MeOpen/mobile/getuserinfo").size());
        u.tap(str(R.string.contacts_chat));
        u.next(ActivityActionBarFragment.class, 3000);
        u.type(io.rong.imkit.R.id.rc_input, "你好");
        u.click(io.rong.imkit.R.id.rc_send);
        // The portrait of the message the user sent is the user's own, so this opens 张三's detail.
        u.row("你好").findViewById(io.rong.imkit.R.id.rc_portrait).performClick();
        u.next(ActivityEmployeeDetail.class, 3000);
        u.waitFor("zhangsan@example.com", 5000);
        // On one's own detail the liaotian view is hidden.
        assertEquals(View.GONE, u.view(R.id.liaotian).getVisibility());
    }

    /** Rule, the detail's error paths: no mobile gives "no number" and hands nothing on; a person the server no longer has gives "failed". */
    @Test
    public void employeeDetailErrorPaths() throws Exception {
        u.login(0);
        u.elapse(1500);
        synchronized (data()) {
            // 王五 is removed on the server only; the app still lists him until it takes the update.
            user("wangwu").put("updated", 5).put("state", 3);
        }
        u.click(R.id.main_tab_contacts);
        u.waitFor("1号前台", 10000);
        u.tap("1号前台");
        u.next(ActivityEmployeeDetail.class, 3000);
        u.waitFor("frontdesk@example.com", 5000);
        u.tap(str(R.string.contacts_sms));
        // 1号前台 has no mobile, as the list rows show, so the SMS button reports no number.
        u.waitFor(str(R.string.noPhone), 1000);
        // Nothing was handed on, so there is no started activity to read.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        u.back();
        u.tap("王五");
        u.next(ActivityEmployeeDetail.class, 3000);
        // The detail fetch for the removed 王五 fails, and the content layout stays hidden.
        u.waitFor(str(R.string.fail_perple_details), 5000);
        assertEquals(View.GONE, u.view(R.id.contentLayout).getVisibility());
    }

    /** The list's search box matches account, pinyin, initials, name and department name; a row opens the detail. */
    @Test
    public void searchLocally() throws Exception {
        u.login(0);
        u.elapse(1500);
        u.click(R.id.main_tab_contacts);
        u.waitFor("李四", 10000);
        u.click(R.id.et_search_keyword);
        u.elapse(300);
        u.next(ActivitySearchContacts.class, 3000);
        // Each pair is a query and the expected rows: account, account, initials, a name character
        // and a department name.
        String[][] cases = { { "wangwu", "王五 | 测试部 / " }, { "zhaoliu", "赵六 | 总经理办公室 / " }, { "ls", "李四 | 市场部 / " },
                { "周", "周八 | 华南分公司 / " }, { "软件", "张三 | 软件部 / " } };
        for (String[] c : cases) {
            u.type(R.id.et_search_keyword, c[0]);
            // Gives the search time to run before the rows are read.
            u.elapse(700);
            assertEquals(c[0], c[1], rows(u));
        }
        // Under the count everyone is here, so no cloud search footer is offered.
        assertFalse(u.shows(str(R.string.get_data_cloud)));
        u.tap("张三");
        u.next(ActivityEmployeeDetail.class, 3000);
        u.waitFor("zhangsan@example.com", 5000);
        u.back();
        u.back();
        u.elapse(500);
        assertTrue(u.current() instanceof ActivityMain2);
        // The tall screen of this class shows every row, so 1号前台 proves the list is whole again
        // after both screens close.
        assertTrue(u.shows("1号前台"));
    }

    /** Past the count: what is not here is found by the cloud search footer; its row opens the detail. */
    @Test
    public void cloudSearchPastTheCount() throws Exception {
        System.setProperty("stub.usernum", "5001");
        u.login(0);
        u.elapse(1500);
        u.click(R.id.main_tab_contacts);
        u.elapse(1000);
        u.click(R.id.et_search_keyword);
        u.elapse(300);
        u.next(ActivitySearchContacts.class, 3000);
        u.type(R.id.et_search_keyword, "赵");
        u.elapse(700);
        // Past the count only the user's department is here, so 赵六 is not found locally.
        assertFalse(u.shows("赵六"));
        u.tap(str(R.string.get_data_cloud));
        u.elapse(1000);
        // The cloud result row comes before the footer, which stays in the list.
        assertEquals("赵六 | 总经理办公室 / " + str(R.string.get_data_cloud) + " / ", rows(u));
        u.tap("赵六");
        u.next(ActivityEmployeeDetail.class, 3000);
        u.waitFor("zhaoliu@example.com", 5000);
    }

    /** The selector for a new group: not oneself, at least two, its letter bar, its search, chips, then the group name screen. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void selectorCreatesGroup() throws Exception {
        u.login(0);
        u.elapse(1500);
        u.click(R.id.main_tab_contacts);
        u.waitFor("李四", 10000);
        u.click(R.id.enterPriseGroup);
        u.next(ActivityEnterPriseGroup.class, 3000);
        u.click(R.id.titleBar_add);
        u.next(ActivityAddrbookSeletor.class, 3000);
        u.elapse(500);
        // Tapping oneself adds no chip, so only 赵六 is chosen after the two taps.
        u.tap("张三");
        u.tap("赵六");
        assertEquals("赵六", chips(u));
        u.click(R.id.titleBar_ok);
        // One chosen person is refused with this message.
        u.waitFor("请至少选择两个人", 1000);
        u.click(R.id.et_search_keyword);
        u.next(ActivitySearchContacts.class, 3000);
        u.type(R.id.et_search_keyword, "wangwu");
        u.elapse(700);
        u.tap("王五");
        u.elapse(300);
        // The short screen hides the "#" group until the letter bar jumps to it.
        assertFalse(u.shows("1号前台"));
        tapLetter(u, "#");
        u.idle(100);
        u.tap("1号前台");
        assertEquals("赵六 王五 1号前台", chips(u));
        ((android.view.ViewGroup) u.view(R.id.bottom_scrollview_ll)).getChildAt(0).performClick();
        assertEquals("王五 1号前台", chips(u));
        u.click(R.id.titleBar_ok);
        ActivitGroupNameCreate create = u.next(ActivitGroupNameCreate.class, 3000);
        List<String> chosen = new ArrayList<String>();
        // The group name screen gets the chosen people as a parcelable list under "ulist", in the
        // order they were picked.
        for (Object m : create.getIntent().getParcelableArrayListExtra("ulist")) chosen.add(((com.dalritra.android.model.ContactsModel) m).getUserAccount());
        assertEquals("[wangwu, frontdesk]", chosen.toString());
    }

    /** Adding members from the group's screen: members cannot be picked again, the server adds the chosen. */
    @Test
    public void selectorAddsGroupMembers() throws Exception {
        u.login(0);
        u.elapse(1500);
        u.click(R.id.main_tab_contacts);
        u.waitFor("李四", 10000);
        u.click(R.id.enterPriseGroup);
        u.next(ActivityEnterPriseGroup.class, 3000);
        u.elapse(500);
        u.tap("研发讨论组");
        u.next(ActivityActionBarFragment3.class, 3000);
        android.view.ViewGroup bar = (android.view.ViewGroup) u.view(io.rong.imkit.R.id.rc_actionbar);
        // The last child of the chat's action bar opens the group's information screen.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        u.next(ActivityGroupInformation.class, 3000);
        u.elapse(500);
        u.tap("+");
        u.next(ActivityAddrbookSeletor.class, 3000);
        u.elapse(500);
        // 李四 is already a member and cannot be picked again, so only 王五 becomes a chip.
        u.tap("李四");
        u.tap("王五");
        assertEquals("王五", chips(u));
        u.click(R.id.titleBar_ok);
        u.elapse(1000);
        assertTrue(u.current() instanceof ActivityGroupInformation);
        // The server's first group now ends with wangwu after the two earlier members.
        assertEquals("[\"zhangsan\",\"lisi\",\"wangwu\"]", data().getJSONArray("groups").getJSONObject(0).getJSONArray("members").toString());
        assertTrue(u.shows("王五"));
    }

    /** More, the own profile, the signature: the server keeps it, the profile and the own detail show it. */
    @Test
    public void signatureFromMoreSelf() throws Exception {
        u.login(0);
        u.elapse(1500);
        u.click(R.id.main_tab_more);
        u.elapse(500);
        u.tap("张三");
        u.next(ActivitySelf.class, 3000);
        u.click(R.id.self_sign_row);
        u.next(ActivityInputEdit.class, 3000);
        // "%" and "+" are characters that change meaning in URL encoding; the server must get the
        // text unchanged.
        u.type(R.id.et_input, "新的签名 100%+");
        u.click(R.id.btn_ok);
        u.elapse(1000);
        assertEquals(str(R.string.sig_success), String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The server's own record of the user holds the new note.
        assertEquals("新的签名 100%+", user("zhangsan").getString("note"));
        assertTrue(u.current() instanceof ActivitySelf);
        assertTrue(u.shows("新的签名 100%+"));
        u.back();
        u.click(R.id.main_tab_contacts);
        u.waitFor("李四", 10000);
        u.tap("张三");
        u.next(ActivityEmployeeDetail.class, 3000);
        u.waitFor("新的签名 100%+", 5000);
    }

    /** More's "sync contacts" clears both tables and loads the list and the tree again (with what the server has now). */
    @Test
    public void syncContactsFromMore() throws Exception {
        u.login(0);
        u.elapse(1500);
        u.click(R.id.main_tab_contacts);
        u.waitFor("李四", 10000);
        synchronized (data()) {
            // The new person and department carry no update stamp, so only a full reload can bring
            // them.
            users().put(new JSONObject("{account:'sunqi',username:'孙七',mobile:'13800000007',deptid:'106'}"));
            data().getJSONArray("departments").put(new JSONObject("{id:'106',name:'人事部',path:'.106'}"));
        }
        u.click(R.id.main_tab_more);
        u.elapse(500);
        u.click(R.id.sync_contacts);
        // The sync asks for confirmation before it clears the tables.
        u.tap(str(R.string.ok));
        u.elapse(1500);
        assertTrue(u.shows("孙七") && u.shows("李四"));
        u.tap(str(R.string.contacts_org));
        u.elapse(500);
        u.tap("人事部");
        u.elapse(500);
        // 孙七 sits in the new 人事部, so both the list and the tree were reloaded from the server.
        assertEquals("S | 孙七 | 13800000007 / ", rows(u));
    }

    /**
     * The provider, exported for other apps, and its paths as a ContentResolver caller uses them: each path
     * does its one operation on its table, the join, and any other operation on a path does nothing.
     */
    @Test
    public void providerPaths() throws Exception {
        u.login(0);
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        // The authority must resolve to an exported provider, or other apps could not use these
        // paths.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.dalritra.android.contacts.provider.zsyw", 0).exported);
        ContentValues d = new ContentValues();
        d.put("departmentId", "900");
        d.put("departmentName", "甲");
        d.put("parentId", "1");
        d.put("departmentIdPath", ".900");
        assertTrue(r.insert(MeContactsUri.INSERT_DEPARTMENT_URI, d) != null);
        d.put("departmentId", "901");
        // Only the id changed, so the bulk insert adds department 901 with the same other values.
        assertEquals(1, r.bulkInsert(MeContactsUri.BULK_INSERT_DEPARTMENT_URI, new ContentValues[] { d }));
        ContentValues dn = new ContentValues();
        dn.put("departmentName", "乙");
        assertEquals(1, r.update(MeContactsUri.UPDATA_DEPARTMEMT_URI, dn, "departmentId = ?", new String[] { "901" }));
        // Department 901 was renamed to 乙, so the two departments read 甲 then 乙 in id order.
        assertEquals("甲 乙", column(r.query(MeContactsUri.QUERY_DEPARTMEMT_URI, null, "departmentId >= ?", new String[] { "900" }, "departmentId"), "departmentName"));

        ContentValues c = new ContentValues();
        c.put("userAccount", "x1");
        c.put("userName", "测试");
        c.put("minimumDepartmentId", "900");
        // The returned URI is the insert path followed by "/" and the new row's id.
        assertTrue(r.insert(MeContactsUri.INSERT_ONE_URI, c).toString().startsWith(MeContactsUri.INSERT_ONE_URI + "/"));
        ContentValues c2 = new ContentValues(c);
        c2.put("userAccount", "x2");
        c2.put("minimumDepartmentId", "901");
        // x1 is inserted a second time here, yet the queries below find one x1 row, while the
        // count still reports 2.
        assertEquals(2, r.bulkInsert(MeContactsUri.INSERT_MORE_URI, new ContentValues[] { c, c2 }));
        assertEquals("x1 x2", column(r.query(MeContactsUri.QUERY_CONTACTS_URI, null, "userAccount like 'x%'", null, "userAccount"), "userAccount"));
        // The join path takes a selection naming both tables; x1 joins to 900 (甲) and x2 to 901
        // (乙).
        assertEquals("甲 乙", column(r.query(MeContactsUri.QUERY_TABLES_URI, null,
                "meContactsTable.minimumDepartmentId = meDepartmentTable.departmentId and userAccount like ?", new String[] { "x%" }, "userAccount"), "departmentName"));
        ContentValues name = new ContentValues();
        name.put("userName", "改名");
        assertEquals(1, r.update(MeContactsUri.UPDATA_URI, name, "userAccount = ?", new String[] { "x1" }));
        // x1 was renamed to 改名 and x2 is still 测试, so both test people go.
        assertEquals(2, r.delete(MeContactsUri.DELETE_URI, "userName in (?, ?)", new String[] { "改名", "测试" }));
        assertEquals(2, r.delete(MeContactsUri.DELETE_DEPARTMEMT_URI, "departmentId >= ?", new String[] { "900" }));

        ContentValues e = new ContentValues();
        e.put("userAccount", "x3");
        e.put("note", "n");
        // The details table has its own insert, update, query and delete paths, checked in that
        // order.
        assertTrue(r.insert(MeContactsUri.INSERT_CONTACTS_DETAILS_URI, e) != null);
        e.put("note", "m");
        assertEquals(1, r.update(MeContactsUri.UPDATA_CONTACTS_DETAILS_URI, e, "userAccount = ?", new String[] { "x3" }));
        assertEquals("m", column(r.query(MeContactsUri.QUERY_CONTACT_DETAILS_URI, null, "userAccount = ?", new String[] { "x3" }, null), "note"));
        assertEquals(1, r.delete(MeContactsUri.DELETE_CONTACTS_DETAILS_URI, "userAccount = ?", new String[] { "x3" }));

        // A path used for another operation gives null for query and insert and -1 for update,
        // delete and bulk insert.
        assertNull(r.query(MeContactsUri.INSERT_ONE_URI, null, null, null, null));
        assertNull(r.insert(MeContactsUri.QUERY_CONTACTS_URI, c));
        assertEquals(-1, r.update(MeContactsUri.DELETE_URI, name, null, null));
        assertEquals(-1, r.delete(MeContactsUri.QUERY_CONTACTS_URI, null, null));
        assertEquals(-1, r.bulkInsert(MeContactsUri.INSERT_ONE_URI, new ContentValues[] { c }));
        // Six rows remain, the six people of the data file, so none of the calls above left or
        // removed anything.
        assertEquals(6, r.query(MeContactsUri.QUERY_CONTACTS_URI, null, null, null, null).getCount());
    }

    /** Rule, the department sync: at the next start the tree takes the added, renamed and removed departments. */
    @Test
    public void departmentSyncAtNextStart() throws Exception {
        u.login(0);
        u.elapse(1500);
        u.click(R.id.main_tab_contacts);
        u.waitFor("李四", 10000);
        synchronized (data()) {
            JSONArray depts = data().getJSONArray("departments");
            depts.put(new JSONObject("{id:'106',name:'人事部',path:'.106',updated:5,state:1}"));
            // Going by the assertion below, entry 4 is 市场部, renamed here, and entry 5 is 华南分公司,
            // removed here.
            depts.getJSONObject(4).put("name", "市场营销部").put("updated", 5).put("state", 2);
            depts.getJSONObject(5).put("updated", 5).put("state", 3);
        }
        // The edits reach the app only at the next start, so the app is restarted and launched
        // through the launcher.
        u.restart();
        u.launch(ActivityLaunch.class, null);
        u.next(ActivityMain2.class, 30000);
        u.elapse(1500);
        u.click(R.id.main_tab_contacts);
        u.waitFor("李四", 10000);
        u.tap(str(R.string.contacts_org));
        u.elapse(500);
        // The tree has the added and renamed departments, and neither the old name nor the removed
        // one.
        assertTrue(u.shows("人事部") && u.shows("市场营销部") && !u.shows("市场部") && !u.shows("华南分公司"));
        u.tap("市场营销部");
        u.elapse(500);
        // The renamed department keeps its people, so the rename changed only the name.
        assertEquals("L | 李四 | 13800000002 / ", rows(u));
    }

    /** Rule, the sort: letters A–Z, "#" (no letter) after them, and a comparator that keeps its contract for many "#" names. */
    @Test
    public void sortPutsNamesWithoutLetterLast() {
        ContactsContentFragment f = new ContactsContentFragment();
        List<ContactsContentFragment.ContactsModle> list = new ArrayList<ContactsContentFragment.ContactsModle>();
        // A fixed seed gives the same 200 letters each run.
        Random random = new Random(7);
        for (int i = 0; i < 200; i++) {
            ContactsContentFragment.ContactsModle m = f.new ContactsModle();
            // About one in three entries is "#", so many "#" names meet in the comparisons.
            m.setSortLetter(random.nextInt(3) == 0 ? "#" : String.valueOf((char) ('A' + random.nextInt(26))));
            list.add(m);
        }
        MeContactsComparator comparator = new MeContactsComparator();
        for (ContactsContentFragment.ContactsModle a : list) {
            for (ContactsContentFragment.ContactsModle b : list) {
                // Each of the 40,000 ordered pairs must compare with opposite signs both ways,
                // including "#" against "#".
                assertEquals(Integer.signum(comparator.compare(a, b)), -Integer.signum(comparator.compare(b, a)));
            }
        }
        Collections.sort(list, comparator);
        StringBuilder letters = new StringBuilder();
        for (ContactsContentFragment.ContactsModle m : list) letters.append(m.getSortLetter());
        // Worked pattern: after sorting, the letters run from A to Z and then at least one "#"
        // closes the list.
        assertTrue(letters.toString(), letters.toString().matches("A*B*C*D*E*F*G*H*I*J*K*L*M*N*O*P*Q*R*S*T*U*V*W*X*Y*Z*#+"));
    }

    /**
     * The chosen people as the texts of the bottom chips, joined by spaces, e.g. "赵六 王五 1号前台".
     */
    static String chips(UserDriver u) {
        android.view.ViewGroup g = (android.view.ViewGroup) u.view(R.id.bottom_scrollview_ll);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) sb.append(i > 0 ? " " : "").append(UserDriver.texts(g.getChildAt(i)));
        return sb.toString();
    }

    /**
     * The server's live data object; tests lock on it while editing, as the server's readers may
     * run on other threads.
     */
    static JSONObject data() {
        return stubserver.MeServer.get().data;
    }

    static JSONArray users() throws Exception {
        return data().getJSONArray("users");
    }

    /**
     * A linear search of the users array by account, giving null when none matches.
     */
    static JSONObject user(String account) throws Exception {
        for (int i = 0; i < users().length(); i++) {
            if (users().getJSONObject(i).getString("account").equals(account)) return users().getJSONObject(i);
        }
        return null;
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    String text(int id) {
        return ((android.widget.TextView) u.view(id)).getText().toString();
    }

    /** The values of the cursor's column, in order, joined by spaces; the cursor is closed. */
    static String column(Cursor c, String name) {
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(sb.length() > 0 ? " " : "").append(c.getString(c.getColumnIndex(name)));
        // The cursor is closed here, so callers pass a fresh cursor and do not reuse it.
        c.close();
        return sb.toString();
    }

    /** Whether the tab's badge shows the text. */
    boolean texts(int tab, String badge) {
        // The badge is a sibling of the tab, so the texts of the tab's parent are searched.
        return UserDriver.texts((View) u.view(tab).getParent()).contains(badge);
    }

    /** The data of the activity the app just handed to another app for the action, e.g. "tel:...". */
    static String started(String action) {
        // Takes the next started activity off the queue, so each call checks a different intent,
        // in order.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(action, i.getAction());
        return i.getDataString();
    }

    /** The rows of the screen's list (the first list of the window), each "letter | name | mobile / ". */
    static String rows(UserDriver u) {
        // Only the children that are laid out are read, so rows off screen are missing; the
        // short-screen tests jump with the letter bar for that reason.
        ListView l = (ListView) u.view(R.id.contactsList);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getChildCount(); i++) {
            // Positions below the header count are list headers, not people, and are skipped.
            if (l.getPositionForView(l.getChildAt(i)) >= l.getHeaderViewsCount()) sb.append(UserDriver.texts(l.getChildAt(i))).append(" / ");
        }
        return sb.toString();
    }

    static void tapLetter(UserDriver u, String letter) {
        View b = u.view(R.id.letterlistview);
        // The bar is split into 28 equal cells: "↑", A to Z, then "#". For "#" at index 27 on a
        // 280-pixel bar, y = 280 × 27.5 / 28 = 275, the middle of the last cell.
        float y = b.getHeight() * ("↑ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(letter) + 0.5f) / 28;
        // A down and an up at the same point make a tap on that letter's cell.
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, b.getWidth() / 2f, y, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, b.getWidth() / 2f, y, 0));
    }
}
