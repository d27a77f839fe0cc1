/*
 * Shows the members of the group whose gid arrives in the intent, and manages that group. On
 * create and on each resume, the screen posts a signed request, Des3-decodes the reply and parses
 * its JSON into GroupBean rows for a grid. requestGroup and quitGroup each install their own
 * listener on the single mNetWorkTask and then post, and both use one progress-dialog id that
 * onCreateDialog builds. Other actions toggle the group's ring setting, clear the group's RongIM
 * messages, and quit the group after confirmation. Tapping the last grid cell opens the contact
 * selector with the current members; a long press flags a member cell.
 */
package com.dalritra.android.me.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalritra.android.asyncTask.BaseNetWorkTask;
import com.dalritra.android.asyncTask.NetWorkTask;
import com.dalritra.android.ca2.Des3;
import com.dalritra.android.custom.CustomDialog;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.im.GroupBean;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.GroupInformationAdapter;
import com.dalritra.android.me.ui.layout.MProgressDialog;
import com.dalritra.android.model.ContactsModel;
import com.dalritra.android.util.Json;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.widget.SlipSwitch;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *群成员信息显示类
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActivityGroupInformation extends BaseActivity implements SlipSwitch.OnSwitchListener, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private SlipSwitch mSlipSwitch;//消息免打扰开关
    private Button exit_Group;//退出群聊按钮
    private RelativeLayout relativeLayout_group;//清理记录按钮，点击弹出Dialog

    private GroupInformationAdapter mGroupInformationAdapter;
    /**
     * Member rows for the grid; parseGroupInformation replaces this list wholesale and pushes it
     * to the adapter through reSetDataSource.
     */
    private ArrayList<GroupBean> list = new ArrayList<GroupBean>();//群组数据集合

    /**
     * One task serves both the fetch and the quit request; each call replaces its listener before
     * posting.
     */
    private NetWorkTask mNetWorkTask;
    private String gid;
    /**
     * Filled from the server reply and forwarded to the selector screen.
     */
    private String creator;//群创建者账号
    /**
     * Taken first from the intent and then overwritten by the reply's "name" field.
     */
    private String gname;
    private GridView groupGridView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_information);
        // initView must run first, because it creates mGroupInformationAdapter, which the reply
        // handler later feeds.
        initView();
        requestGroup();
    }

    private void initView() {
        Intent intent = getIntent();
        gid = intent.getStringExtra("gid");
        gname = intent.getStringExtra("gname");
        mNetWorkTask = new NetWorkTask(this);
        relativeLayout_group = (RelativeLayout) findViewById(R.id.relativeLayout_group);
        groupGridView = (GridView) findViewById(R.id.group_gridView);
        mSlipSwitch = (SlipSwitch) findViewById(R.id.group_switch1);
        exit_Group = (Button) findViewById(R.id.exit_Group);
        // Reads the stored ring setting for this gid, so the switch reflects the saved choice.
        mSlipSwitch.setSwitchOn(getUltraApp().getConfig().isGroupRing(true, gid));//设置开关样式
        mSlipSwitch.setOnSwitchListener(this);
        exit_Group.setOnClickListener(this);
        groupGridView.setOnItemClickListener(this);
        // 设置长按事件，长按以后出现图标变成可删除状态
        groupGridView.setOnItemLongClickListener(this);
        RelativeLayout rl_group_information = (RelativeLayout) findViewById(R.id.rl_group_information);
        rl_group_information.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the info area resets every value in the adapter's map to false and then
                // redraws the grid.
                HashMap<String, Boolean> map = mGroupInformationAdapter.getMap();//map集合
                Set<Map.Entry<String, Boolean>> entrySet = map.entrySet();
                for (Map.Entry<String, Boolean> entry : entrySet) {
                    entry.setValue(false);
                }
                mGroupInformationAdapter.notifyDataSetChanged();
            }
        });
        relativeLayout_group.setOnClickListener(this);
        mGroupInformationAdapter = new GroupInformationAdapter(this, list);
        groupGridView.setAdapter(mGroupInformationAdapter);

    }

    protected void onUltraResume() {
        super.onUltraResume();
        // Empties the rows before fetching again, so stale members are not kept if the fetch
        // fails.
        list.clear();
        requestGroup();
    }


    /**
     *请求网络获取用户数据
     */
    private void requestGroup() {
        mNetWorkTask.setOnNetWorkTaskListener(new BaseNetWorkTask.NetWorkTaskListener() {

            public void showLoadingDialog() {
                // The same id is dismissed in both outcomes and built by onCreateDialog as an
                // MProgressDialog.
                showDialog(524289);
            }

            public void loadSuccess(byte[] result, String type, String message) {
                dismissDialog(524289);
                // Converts the raw bytes with the platform default charset before Des3 decoding;
                // any exception during decoding or parsing shows the failure toast.
                String s = new String(result);
                try {
                    String result1 = Des3.decode(s);
                    parseGroupInformation(result1);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ActivityGroupInformation.this,R.string.group_details_failed,Toast.LENGTH_SHORT).show();
                }
            }

            public void loadFaild(String string) {
                dismissDialog(524289);
                Toast.makeText(ActivityGroupInformation.this,R.string.group_details_failed,Toast.LENGTH_SHORT).show();
            }

            public boolean isSig() {
                return true;
            }

            public String getUrl() {
                // The endpoint is built from the server IP and port constants over plain http.
                String urlString = "http://" + MeContants.meServerIp + ":" + MeContants.httpServerPort + "/MeOpen/mobile/getGroup";
                return urlString;
            }

            public HashMap<String, Object> getLoadParams() {
                HashMap<String, Object> map = new HashMap<String, Object>();
                try {
                    // Only uid is encrypted, and gid is sent as-is; if encode throws, neither key
                    // has been put, so an empty map is returned.
                    String uid = Des3.encode(getUltraApp().getConfig().getUserSipId(""));
                    map.put("uid",uid);
                    map.put("gid",gid);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }

            public HashMap<String, Object> getLoadMoreParms() {
                return null;
            }

            public HashMap<String, String> getHeaders() {
                return null;
            }

            public void disMissLoadingDialog() {
            }
        });
        mNetWorkTask.post();
    }

    /**
     * 退群请求
     */
    public void quitGroup(final String kid, final String gid, final int flag, final int position) {
        mNetWorkTask.setOnNetWorkTaskListener(new BaseNetWorkTask.NetWorkTaskListener() {

            public void showLoadingDialog() {
                showDialog(524289);
            }

            public void loadSuccess(byte[] result, String type, String message) {
                dismissDialog(524289);
                String str = new String(result);
                try {
                    String result1 = Des3.decode(str);
                    exitgroup(result1, flag, position, kid);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ActivityGroupInformation.this, R.string.exit_group_failure, Toast.LENGTH_SHORT).show();
                }
            }

            public void loadFaild(String string) {
                dismissDialog(524289);
                Toast.makeText(ActivityGroupInformation.this, R.string.exit_group_failure, Toast.LENGTH_SHORT).show();
            }

            public boolean isSig() {
                return true;
            }

            public String getUrl() {
                String urlString = "http://" + MeContants.meServerIp + ":" + MeContants.httpServerPort + "/MeOpen/mobile/quitGroup";
                return urlString;
            }

            public HashMap<String, Object> getLoadParams() {
                HashMap<String, Object> map = new HashMap<String, Object>();
                try {
                    // If encode throws, the map comes back empty, because uid is put first.
                    String uid = Des3.encode(getUltraApp().getConfig().getUserSipId(""));
                    map.put("uid", uid);
                    map.put("kid", kid);
                    map.put("gid", gid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }

            public HashMap<String, Object> getLoadMoreParms() {
                return null;
            }

            public HashMap<String, String> getHeaders() {
                return null;
            }

            public void disMissLoadingDialog() {
            }
        });
        mNetWorkTask.post();
    }

    /**
     * 退群操作
     */
    private void exitgroup(String result, int flag, int position, String kid) {
        // An empty reply does nothing, not even a toast.
        if (!TextUtils.isEmpty(result)) {
            Json json = new Json(result);
            String result1 = json.getString("result");
            // Only the result "1" counts as success; any other value shows operation_failure.
            if (result1.equals("1")) {
                if (flag == 0) {
                    // When leaving, the local session for the group is deleted, the group list
                    // opens, and this screen finishes.
                    getUltraApp().getSessionManager().deleteSessionBySipId(gid);
                    Intent mIntent = new Intent(this, ActivityEnterPriseGroup.class);
                    startActivity(mIntent);
                    finish();
                } else {
                    // If the removed member is the current user, that user's local session for the
                    // group is deleted too.
                    if (kid.equals(getUltraApp().getConfig().getUserSipId(""))) {
                        getUltraApp().getSessionManager().deleteSessionBySipId(gid);
                    }
                    mGroupInformationAdapter.setFlag(position, false);
                    // Removes the last entry and then the one at position; for example, with 5
                    // rows and position 2, indices 4 and 2 go, leaving 3 rows.
                    list.remove(list.size() - 1);
                    list.remove(position);
                    mGroupInformationAdapter.reSetDataSource(list);
                }
            } else {
                Toast.makeText(this, R.string.operation_failure, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 解析数据
     */
    private void parseGroupInformation(String result) {
        if (!TextUtils.isEmpty(result)) {
            Json mJson = new Json(result);
            String result1 = mJson.getString("result");
            // creator and gname are read before the result check, so they are overwritten even
            // when the result is not "1".
            creator = mJson.getString("creator");
            gname = mJson.getString("name");
            if (result1.equals("1")) {
                Json[] grouplist = mJson.getJsonArray("user");
                // A fresh list is built, so the adapter must receive it through reSetDataSource
                // below.
                list = new ArrayList<GroupBean>();
                for (int i = 0; i < grouplist.length; i++) {
                    Json glist = grouplist[i];
                    String account = glist.getString("account");
                    String username = glist.getString("username");
                    GroupBean mGroupBean = new GroupBean(gid, gname, "", creator, account, username);
                    list.add(mGroupBean);
                }
            }
        }
        // Runs even when parsing was skipped, so the adapter always receives the current list,
        // possibly empty.
        mGroupInformationAdapter.reSetDataSource(list);
    }

    @Override
    public void onCaBootTokenAfterTime() {

    }

    @Override
    public void onSwitched(boolean isSwitchOn) {
        // Saves the switch state per gid, and initView reads it back.
        this.getUltraApp().getConfig().setGroupRing(isSwitchOn, gid);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relativeLayout_group:
                // Confirmation dialog: Yes clears the group's chat history, and No does nothing.
                final CustomDialog createTwoButtonDialog = new CustomDialog(this);
                createTwoButtonDialog.setTitle(StringUtils.getResString(R.string.warning));
                createTwoButtonDialog.setContent(StringUtils.getResString(R.string.activityMore_Clear_Message));
                createTwoButtonDialog.setOnTwoBtnClickListener(new CustomDialog.TwoBtnClickListener() {

                    @Override
                    public void onClickYes() {
                        cleanGroupMessage();
                    }

                    @Override
                    public void onClickNo() {
                    }
                });
                createTwoButtonDialog.show(getFragmentManager(), "");//显示Dialog
                break;
            case R.id.exit_Group:
                final CustomDialog quitButtonDialog = new CustomDialog(this);
                quitButtonDialog.setTitle(StringUtils.getResString(R.string.warning));
                quitButtonDialog.setContent(StringUtils.getResString(R.string.exit_the_group));
                quitButtonDialog.setOnTwoBtnClickListener(new CustomDialog.TwoBtnClickListener() {

                    @Override
                    public void onClickYes() {
                        // Quits as the current user, with kid set to the user's own SIP id, flag 0
                        // and position -1, so exitgroup takes the leave-group branch.
                        quitGroup(getUltraApp().getConfig().getUserSipId(""), gid, 0, -1);
                    }

                    @Override
                    public void onClickNo() {
                    }
                });
                quitButtonDialog.show(getFragmentManager(), "");//显示Dialog
                break;
            default:
                break;
        }

    }

    /**
     * 清除该群组所有聊天记录
     */
    private void cleanGroupMessage() {
        // Clears RongIM's stored messages for the GROUP conversation whose target id is gid.
        RongIM.getInstance().clearMessages(this, RongIMClient.ConversationType.GROUP, gid);
    }

    /**
     * gridView的点击事件
     */

    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                            long arg3) {
        // Only the last cell opens the selector; with an empty list, size - 1 is -1, which no
        // position matches.
        if (arg2 == list.size() - 1) {//+按钮被点击，跳转到添加界面
            Intent intent = new Intent(this, ActivityAddrbookSeletor.class);
            ArrayList<String> removedList = changeList();//拿到原有数据的集合
            ArrayList<ContactsModel> selectedList = getContactsList();//拿到原有数据的集合，转换成联系人集合
            intent.putExtra("creator", creator);
            intent.putStringArrayListExtra("removedList", removedList);
            intent.putParcelableArrayListExtra("selectedList", selectedList);
            intent.putExtra("gid", gid);
            // The selector receives the current member accounts both as strings and as
            // ContactsModel items, plus creator, gid and flag 2.
            intent.putExtra("flag", 2);
            startActivity(intent);
        }
    }

    /**
     * 取出原有list数据中的账号集合
     */
    public ArrayList<String> changeList() {
        ArrayList<String> removedList = new ArrayList<String>();
        // Keeps the list order and any duplicate accounts.
        for (int i = 0; i < list.size(); i++) {
            String account = (list.get(i).getAccount());
            removedList.add(account);
        }
        return removedList;
    }

    /**
     * 将集合转换成联系人集合
     */
    public ArrayList<ContactsModel> getContactsList() {
        ArrayList<ContactsModel> selectedList = new ArrayList<ContactsModel>();
        for (int i = 0; i < list.size(); i++) {
            String account = (list.get(i).getAccount());
            ContactsModel mContactsModel = new ContactsModel(account);
            selectedList.add(mContactsModel);
        }
        return selectedList;
    }

    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
                                   long arg3) {
        // A long press on the last cell is ignored; any other cell gets its adapter flag set and a
        // redraw.
        if (arg2 != list.size() - 1) {//如果是最后一条的话，不给进行下面的操作
            mGroupInformationAdapter.setFlag(arg2, true);
            mGroupInformationAdapter.notifyDataSetChanged();
        }
        // Returning true consumes the long press for every cell, the last one included.
        return true;
    }

    public Dialog onCreateDialog(int id) {
        MProgressDialog dialog = null;
        switch (id) {
            // Only this id builds a dialog; any other id returns null.
            case 524289:
                dialog = new MProgressDialog(this, false, null);
                break;
        }

        return dialog;
    }
}
