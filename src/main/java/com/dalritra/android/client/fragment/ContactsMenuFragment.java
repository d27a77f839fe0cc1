/*
 * Shows the organisation's departments as a tree in the contacts screen's side menu and keeps them
 * in step with a server. Once the host activity exists, stored departments are read from the local
 * provider into a tree adapter, and the server is asked for changes since the last saved time;
 * with nothing stored, it asks for the full list instead. Each DES3-decoded JSON reply is applied
 * to the provider as inserts, updates or deletes, the tree is rebuilt from the provider, and after
 * a full download a broadcast tells the content fragment. Tapping a node loads that department's
 * contacts into the content fragment.
 */
package com.dalritra.android.client.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.dalritra.android.AndroidUltraApplication;
import com.dalritra.android.UltraApplocationWapper;
import com.dalritra.android.asyncTask.BaseNetWorkTask;
import com.dalritra.android.asyncTask.NetWorkTask;
import com.dalritra.android.ca2.Des3;
import com.dalritra.android.ca2.TokenManager;
import com.dalritra.android.custom.CustomDialog;
import com.dalritra.android.me.Config;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.provider.DepartmentColumnModel;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.treeview.Node;
import com.dalritra.android.me.treeview.OrgBean;
import com.dalritra.android.me.treeview.SimpleTreeListViewAdapter;
import com.dalritra.android.me.treeview.TreeListViewAdapter;
import com.dalritra.android.me.ui.ActivityContacts;
import com.dalritra.android.me.ui.ActivityLogin;
import com.dalritra.android.util.Json;
import com.dalritra.android.util.MeContactsUtils;
import com.dalritra.android.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class ContactsMenuFragment extends Fragment implements TreeListViewAdapter.OnTreeNodeClickLister, TokenManager.CaBootTokenAfterTimeListener {

    /**
     * Action the MenuBroad receiver is registered for while the view exists.
     */
    public final static String ACTION = "com.dalritra.me.ContactsMenuFragment";
    /**
     * Extra key, and below it the value, put on the broadcast sent after a full department
     * download has been applied.
     */
    public final static String TAG_KEY = "ContactsMenuFragment";

    public final static String ORG_COMPLETE_VALUE = "orgDownLoadComplete";

    private Config mConfig;

    private MenuBroad menuBroad;

    /**
     * Backing list for the tree adapter; setOrgData replaces its contents in place for non-empty
     * data.
     */
    private ArrayList<OrgBean> mMenuList = new ArrayList<OrgBean>();

    /**
     * Rebuilt from scratch whenever the department data changes rather than notified of changes.
     */
    SimpleTreeListViewAdapter<OrgBean> adapter;
    private ListView mDepartListView;

    /**
     * Name of the last tapped node, passed as the title when its contacts are loaded.
     */
    private String title;

    /**
     * Set to true by downLoadAllDepData and to false by downLoadDepUpdataData;
     * parseDepartmentUpdateArr reads it to decide whether to broadcast completion.
     */
    private boolean isDownLoadOrg;

    /**
     * Read from Config in getConfigs; chooses between the incremental and the full download in
     * loadData.
     */
    private boolean mIsHaveDepData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Paired with the removal in onDestroy so the token manager does not keep calling a
        // destroyed fragment.
        getUltraApp().getTokenManager().setOnCaBootTokenAfterTimeListener(this);
    }

    @Override
    public void onDestroy() {
        getUltraApp().getTokenManager().removeOnCaBootTokenAfterTimeListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_right_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findView must run before initProperty in onActivityCreated, since the adapter is
        // attached to mDepartListView.
        findView(view);
        // Registered once per view; onDestroyView unregisters it.
        initBroadCast();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: getConfigs sets mConfig and mIsHaveDepData, which loadData and the
        // download callbacks read, and initProperty gives the list an empty adapter before any
        // data arrives.
        getConfigs();
        initProperty();
        loadData();

    }

    void getConfigs() {
        mConfig = new Config(getActivity());
        mIsHaveDepData = mConfig.getIsHaveDepData();
    }

    void loadData() {
        // With stored data the tree is shown at once from the provider, then the server is asked
        // only for changes.
        if (mIsHaveDepData) {
            queryDep();
            downLoadDepUpdataData();
        } else {
            downLoadAllDepData();
        }
    }

    void initBroadCast() {
        // The fragment is retained, so the same receiver object is reused when the view is
        // recreated.
        if (menuBroad == null) {
            menuBroad = new MenuBroad();
        }
        IntentFilter intentFilter = new IntentFilter(ACTION);
        getActivity().registerReceiver(menuBroad, intentFilter);
    }

    void initProperty() {
        try {
            // The adapter constructor can throw the two reflection exceptions caught below; they
            // are only printed, leaving the list without an adapter.
            adapter = new SimpleTreeListViewAdapter<OrgBean>(mDepartListView, getActivity(), mMenuList, 0);
            adapter.setOnTreeNodeClickLister(this);
            mDepartListView.setAdapter(adapter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }


    public void toToggle(View view) {
        ((ActivityContacts) getActivity()).getSlidingMenu().toggle();
    }

    void findView(View v) {
        mDepartListView = (ListView) v.findViewById(R.id.contactsList);
        // Turns off the overscroll effect on the department list.
        mDepartListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
    }


    /**
     * Non-empty data is copied into mMenuList and gets a fresh adapter with the node click
     * listener; null or empty data gets an adapter over that list itself with no click listener,
     * and mMenuList keeps its old entries.
     */
    public void setOrgData(ArrayList<OrgBean> pMenuList) {

        if (pMenuList != null && pMenuList.size() > 0) {
            mMenuList.clear();
            mMenuList.addAll(pMenuList);
            try {
                // Network callbacks can arrive after the fragment is detached, when getActivity
                // returns null; the list is then updated but no adapter is built.
                if (getActivity() != null) {
                    adapter = new SimpleTreeListViewAdapter<OrgBean>(mDepartListView, getActivity(), mMenuList, 0);
                    adapter.setOnTreeNodeClickLister(this);
                    mDepartListView.setAdapter(adapter);
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            try {
                adapter = new SimpleTreeListViewAdapter<OrgBean>(mDepartListView, getActivity(), pMenuList, 0);
                mDepartListView.setAdapter(adapter);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void OnClick(Node node, int position) {

        // A node with flag -1 only shows the downloaded_department message; any other node loads
        // its department's contacts.
        if (node.getFlag() == -1) {
            Toast.makeText(getActivity(), R.string.downloaded_department, Toast.LENGTH_SHORT).show();
        } else {
            title = node.getName();
            String depId = node.getId();
            queryContactsOfDep(depId);
        }
    }

    public void queryContactsOfDep(String depId) {
        Cursor cursor = MeContactsUtils.queryContactsWithDepId(getActivity(), depId);

        parseItemCursor(cursor, depId);

    }

    /**
     * With rows, the cursor is handed to the content fragment and the side menu is closed; with
     * none, the department row for depId is read and its download flag chooses the message shown.
     */
    public void parseItemCursor(Cursor cursor, String depId) {

        if (cursor != null && cursor.getCount() > 0) {
            // The cursor is not closed here; it passes to the content fragment to display.
            getAttachActivity().getContentFragment().reLoadContacts(getActivity(), title, cursor);
            ((ActivityContacts) getActivity()).getSlidingMenu().toggle();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            Cursor depCursor = MeContactsUtils.getDepCursorWithDepId(getAttachActivity(), depId);

            while (depCursor.moveToNext()) {
                String isDownload = depCursor.getString(depCursor.getColumnIndex(DepartmentColumnModel.isDownLoadFlag));
                // The flag is read as text and parsed; a value of 0 shows downloaded_department
                // and stops, any other value shows no_personnel_department.
                Integer isHave = Integer.valueOf(isDownload);

                if (isHave == 0) {
                    Toast.makeText(getActivity(), R.string.downloaded_department, Toast.LENGTH_SHORT).show();
                    break;

                } else {
                    Toast.makeText(getActivity(), R.string.no_personnel_department, Toast.LENGTH_SHORT).show();
                }
            }
            depCursor.close();
        }
    }

    public ActivityContacts getAttachActivity() {
        return (ActivityContacts) getActivity();
    }

    public void queryDep() {
        Cursor cursor = MeContactsUtils.queryAllDep(getActivity());
        parseDepCursor(cursor);
    }

    /**
     * Maps each department row to an OrgBean of id, parent id, download flag, name and head count,
     * closes the cursor, then hands the list to setOrgData; an empty table gives an empty list.
     */
    public void parseDepCursor(Cursor cursor) {

        ArrayList<OrgBean> pMenuList = new ArrayList<OrgBean>();

        while (cursor.moveToNext()) {

            String departmentName = cursor.getString(cursor.getColumnIndex(DepartmentColumnModel.departmentName));
            String departmentId = cursor.getString(cursor.getColumnIndex(DepartmentColumnModel.departmentId));
            String parentId = cursor.getString(cursor.getColumnIndex(DepartmentColumnModel.parentId));
            int isDownLoad = cursor.getInt(cursor.getColumnIndex(DepartmentColumnModel.isDownLoadFlag));
            int depPeoplesCount = cursor.getInt(cursor.getColumnIndex(DepartmentColumnModel.depPeoplesCount));

            OrgBean bean = new OrgBean(departmentId, parentId, isDownLoad, departmentName, depPeoplesCount);
            pMenuList.add(bean);

        }
        cursor.close();
        setOrgData(pMenuList);

    }

    String getMeOpenHost() {
        String adspServer = MeContants.meServerIp;
        int adspFilePort = MeContants.httpServerPort;
        String adspServerhost = "http" + "://" + adspServer + ":" + adspFilePort + "/" + "MeOpen";
        return adspServerhost;
    }

    /**
     * Encodes the user's SIP id (empty string if unset) with DES3; if encoding throws, null is
     * returned and sent as the uid parameter.
     */
    String getDesAccount() {
        String username = mConfig.getUserSipId("");
        String deslocacytoken = null;
        try {
            deslocacytoken = Des3.encode(username);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deslocacytoken;
    }

    /**
     * Incremental download: same URL and parameters as the full download, but the random header
     * carries the time saved from the last applied reply.
     */
    private void downLoadDepUpdataData() {
        isDownLoadOrg = false;
        NetWorkTask task = new NetWorkTask(getActivity(), new BaseNetWorkTask.NetWorkTaskListener() {

            @Override
            public void showLoadingDialog() {

            }

            @Override
            public void loadSuccess(byte[] dataBytes, String allLoad, String myNumberOfFriendText) {
                // The bytes are turned into text with the platform default charset before
                // decoding; because onDepDataDownLoadComplete runs inside the try, errors while
                // applying the data also end in the failure toast.
                String responseJsonStr = new String(dataBytes);
                try {
                    String decoer_jsonData = Des3.decode(responseJsonStr);
                    onDepDataDownLoadComplete(decoer_jsonData);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "部门更新失败。。。", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void loadFaild(String errorInfor) {
                Toast.makeText(getActivity(), "部门更新失败。。。", Toast.LENGTH_SHORT).show();
            }

            @Override
            public HashMap<String, Object> getLoadParams() {
                HashMap<String, Object> parms = new HashMap<String, Object>();
                // The account is sent DES3-encoded; deptid is left empty.
                parms.put("uid", getDesAccount());
                parms.put("deptid", "");

                return parms;
            }

            @Override
            public HashMap<String, Object> getLoadMoreParms() {
                return null;
            }

            @Override
            public HashMap<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Sends the time stored by parseDepartmentUpdateArr after the previous successful
                // reply.
                String lastUpDep = mConfig.getLastUpdataDepTime();
                headers.put("random", lastUpDep);

                return headers;
            }

            @Override
            public void disMissLoadingDialog() {

            }

            @Override
            public boolean isSig() {
                return true;
            }

            @Override
            public String getUrl() {
                String url = getMeOpenHost() + "/" + "mobile/getdept";
                return url;
            }
        });
        task.post();
    }

    /**
     * Only a non-blank reply whose result is "1" is applied; other replies are ignored without any
     * message.
     */
    public void onDepDataDownLoadComplete(String jsonStr) {
        if (!StringUtils.isBlank(jsonStr)) {
            Json json = new Json(jsonStr);

            String result = json.getString("result");

            if (result.equals("1")) {
                String time = json.getString("time");
                Json[] jsonArray = json.getJsonArray("dept");
                parseDepartmentUpdateArr(time, jsonArray);
            }
        }
    }

    /**
     * A null or empty dept array returns before the saved time and the has-data flag are touched,
     * so after an empty full download the next start asks for the full list again.
     */
    void parseDepartmentUpdateArr(String time, Json[] arr) {
        if (arr == null || arr.length == 0) {
            return;
        } else {
            ArrayList<ContentValues> depList = new ArrayList<ContentValues>();
            for (Json item : arr) {
                int status = Integer.valueOf(item.getString("state"));
                String depName = item.getString("deptname");
                String pathId = item.getString("deptpath");
                String peoplesCount = item.getString("count");
                // The path is split on dots; the last part is the department id and the one before
                // it the parent, so ".1.5.9" gives id 9 and parent 5, while ".7" gives an empty
                // part before 7 and so parent "1".
                String[] ids = pathId.split("\\.");
                String dept_id;
                String parent_depId;
                // A path with no dot gives a one-element array, so this index throws; the
                // exception reaches the catch in loadSuccess.
                if (ids[ids.length - 2].equals("")) {
                    parent_depId = "1";
                    dept_id = ids[ids.length - 1];
                } else {
                    dept_id = ids[ids.length - 1];
                    parent_depId = ids[ids.length - 2];
                }

                // The reported state is checked against the provider: an update for an unknown
                // department becomes an insert, and an insert for a known one becomes an update,
                // so no department is inserted twice.
                boolean isHaveDep = MeContactsUtils.isHaveDepWithDepId(getActivity(), dept_id);

                if (status == 2 && isHaveDep == false) {
                    status = 1;
                } else if (status == 1 && isHaveDep) {
                    status = 2;
                }

                switch (status) {
                    // New departments are collected and bulk-inserted after the loop with download
                    // flag 0; updates and deletes are written immediately one at a time.
                    case 1:// 新增
                        ContentValues depValues = new ContentValues();
                        depValues.put(DepartmentColumnModel.departmentIdPath, pathId);
                        depValues.put(DepartmentColumnModel.departmentName, depName);
                        depValues.put(DepartmentColumnModel.depPeoplesCount, peoplesCount);
                        depValues.put(DepartmentColumnModel.parentId, parent_depId);
                        depValues.put(DepartmentColumnModel.isDownLoadFlag, 0);
                        depValues.put(DepartmentColumnModel.createTime, time);
                        depValues.put(DepartmentColumnModel.departmentId, dept_id);
                        depList.add(depValues);
                        break;
                    case 2:// 修改
                        // An update leaves the stored download flag as it was.
                        ContentValues depUpdateModel = new ContentValues();
                        depUpdateModel.put(DepartmentColumnModel.departmentIdPath, pathId);
                        depUpdateModel.put(DepartmentColumnModel.departmentName, depName);
                        depUpdateModel.put(DepartmentColumnModel.depPeoplesCount, peoplesCount);
                        depUpdateModel.put(DepartmentColumnModel.parentId, parent_depId);
                        depUpdateModel.put(DepartmentColumnModel.createTime, time);
                        MeContactsUtils.updateDepWithId(getActivity(), depUpdateModel, dept_id);
                        break;
                    case 3:// 删除
                        MeContactsUtils.deleteDepWithDepId(getActivity(), dept_id);
                        break;

                    // States other than 1, 2 and 3 are skipped.
                    default:
                        break;
                }

            }
            // The reply's time is saved for the next incremental request, and data is marked
            // present, even if no row was inserted.
            mConfig.setLastUpdataDepTime(time);
            mConfig.setIsHaveDepData(true);
            if (depList.size() > 0) {
                ContentValues[] valueArr = MeContactsUtils.getUpdataContentValuesArr(depList);
                MeContactsUtils.bulkInsertDep(getActivity(), valueArr);

            }
            // Reloads the tree from the provider so it shows the bulk insert done just above as
            // well as the updates and deletes.
            queryDep();

            // Only a full download, begun by downLoadAllDepData, announces completion.
            if (isDownLoadOrg) {
                sendDownLoadOrgCompleteBroad();
            }

        }
    }

    /**
     * Full download: a random header of "0" is sent in place of a saved time, and isDownLoadOrg
     * makes the reply broadcast completion once applied.
     */
    public void downLoadAllDepData() {
        isDownLoadOrg = true;

        NetWorkTask task = new NetWorkTask(getActivity(), new BaseNetWorkTask.NetWorkTaskListener() {

            @Override
            public void showLoadingDialog() {

            }

            @Override
            public void loadSuccess(byte[] dataBytes, String allLoad, String myNumberOfFriendText) {
                // Wrapping in a StringBuffer yields the same string as new String(dataBytes).
                String responseJsonStr = new StringBuffer(new String(dataBytes)).toString();
                try {
                    String decoer_jsonData = Des3.decode(responseJsonStr);
                    onDepDataDownLoadComplete(decoer_jsonData);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.download_failed_new, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void loadFaild(String errorInfor) {
                Toast.makeText(getActivity(), R.string.download_failed_new, Toast.LENGTH_SHORT).show();
            }

            @Override
            public HashMap<String, Object> getLoadParams() {
                HashMap<String, Object> parms = new HashMap<String, Object>();
                parms.put("uid", getDesAccount());
                parms.put("deptid", "");
                return parms;
            }

            @Override
            public HashMap<String, Object> getLoadMoreParms() {
                return null;
            }

            @Override
            public HashMap<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("random", "0");
                return headers;
            }

            @Override
            public void disMissLoadingDialog() {

            }

            @Override
            public boolean isSig() {
                return true;
            }

            @Override
            public String getUrl() {
                String url = getMeOpenHost() + "/" + "mobile/getdept";
                return url;
            }
        });
        task.post();
    }

    /**
     * Reaches the application through the wrapper that the host activity's Application is cast to.
     */
    public UltraMeApplication getUltraApp() {
        return (UltraMeApplication) this.getUltraApplication();
    }

    public final AndroidUltraApplication getUltraApplication() {
        return ((UltraApplocationWapper) (getActivity().getApplication())).getApp();
    }

    /**
     * Called when the token manager reports token expiry; the dialog's single button opens the
     * login screen and finishes the host activity.
     */
    @Override
    public void onCaBootTokenAfterTime() {
        CustomDialog customDialog = new CustomDialog(getActivity(), 1);
        customDialog.setTitle(StringUtils.getResString(R.string.prompt));
        customDialog.setContent(StringUtils.getResString(R.string.prompt_exception));
        customDialog.setOnOneBtnClickListener(new CustomDialog.OneBtnClickListener() {
            @Override
            public void onClickBtn() {
                Intent intent = new Intent(getActivity(), ActivityLogin.class);
                startActivity(intent);
                getActivity().finish();

            }
        });
        // Shown through the activity's framework fragment manager, not the support one this
        // fragment belongs to.
        customDialog.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Tells the receiver listening on the content fragment's action that the full department list
     * has been stored.
     */
    void sendDownLoadOrgCompleteBroad() {

        Intent intent = new Intent();
        intent.setAction("com.dalritra.me.ContactsContentFragment");
        intent.putExtra(TAG_KEY, ORG_COMPLETE_VALUE);
        getActivity().sendBroadcast(intent);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onViewCreated.
        getActivity().unregisterReceiver(menuBroad);
    }

    /**
     * Reacts only to intents with flag 2 whose ActivityMore extra is "deleteDepartment": the tree
     * is cleared by passing an empty list to setOrgData, which builds an adapter over that empty
     * list.
     */
    public class MenuBroad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            } else {

                int flag = intent.getIntExtra("flag", 0);
                if (flag == 2) {
                    String action = intent.getStringExtra("ActivityMore");
                    if (action.equals("deleteDepartment")) {
                        ArrayList<OrgBean> list = new ArrayList<OrgBean>();
                        setOrgData(list);
                    }
                }
            }

        }

    }

}
