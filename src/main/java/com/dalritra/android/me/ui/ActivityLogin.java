/*
 * Runs the sign-in screen: it checks the account and password, asks a token manager for a boot
 * token on another thread, then loads the app service list and, if needed, the contacts directory
 * before opening the main screen. Each stage reports back through callbacks: the token listener,
 * the service watcher, a broadcast receiver and a Handler. Those callbacks hand control to the
 * next stage on the UI thread. The tokenBean login flag serves as a gate: it is cleared while a
 * request is running and set again on any failure. The isLoging and isLoadingContacts fields track
 * which stage is active.
 */
package com.dalritra.android.me.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalritra.android.asyncTask.BaseNetWorkTask;
import com.dalritra.android.asyncTask.NetWorkTask;
import com.dalritra.android.ca2.Des3;
import com.dalritra.android.ca2.TokenBean;
import com.dalritra.android.ca2.TokenManager;
import com.dalritra.android.custom.CustomDialog;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.provider.ContactsColumnModel;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.service.ContactsService;
import com.dalritra.android.util.CnToSpell;
import com.dalritra.android.util.DeviceUtils;
import com.dalritra.android.util.Json;
import com.dalritra.android.util.MD5;
import com.dalritra.android.util.MeContactsUtils;
import com.dalritra.android.util.StringUtils;

import dalrevo.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityLogin extends BaseActivity implements AppSessionManager.AppServiceWatcher, View.OnClickListener, TokenManager.CaBootTokenListener {
    /**
     * 用户密码相关
     */
    private final static String savePassword = "1";

    /**
     * Holds the string "1", as savePassword does; neither constant is read in this class.
     */
    private final static String autoLogin = "1";

    /**
     * 标识正在登录并且初始化数据
     */
    private boolean isLoging = false;

    /**
     * This field is hidden in proformCreate by a local TextView of the same name, so setting the
     * version label never touches it.
     */
    private int version = 1;

    /**
     * 布局文件相关
     */
    private TextView tv_tips;

    private LinearLayout loginLayout;

    private ProgressBar progress;

    private TextView login_btn_text;

    private LinearLayout login_btn;

    private EditText login_account_auto;

    private EditText login_password_et;

    private ImageView mCheckNumButton;// 验证码图片

    private EditText mCheckNumEditText;

    private LinearLayout mCheckNumLayout;

    private ImageButton rl_btn_setting;

    private TokenBean tokenBean;
    /**
     * 用于更新同事的广播
     */
    private LoginBroad mLoginBroad;

    /**
     * Mirrors the argument of enable(), so it is true while the inputs are usable and false while
     * a login request runs.
     */
    private boolean isLock = false;// 是否锁定输入框

    /**
     * Set in onLoginSuccess when a contacts download starts. LoginBroad ignores every broadcast
     * until this is true, so a stray broadcast cannot open the main screen early.
     */
    private boolean isLoadingContacts = false;// 登录成功后正在下载通讯录

    @Override
    protected void proformCreate(Bundle savedInstanceState) {
        super.proformCreate(savedInstanceState);

        // Both layouts must contain every view id looked up below, because the results are cast
        // and used without null checks.
        int layoutId = R.layout.activity_login;
        if (MeContants.IS_Unicom_logo) {
            layoutId = R.layout.activity_login_unicom;
        }
        setContentView(layoutId);

        if (MeContants.IS_Liaoning_Name) {
            ((ImageView) findViewById(R.id.iv_portrait)).setImageResource(R.drawable.liaoning_logo);
        }

        getUltraApp().getConfig().getMeServerIp();
        // Requests contacts service mode 2 at startup; onLogin repeats the same call before each
        // attempt.
        ContactsService.loadService(this, 2);

        mLoginBroad = new LoginBroad();
        // The receiver stays registered until onDestroy, where it is removed while the app object
        // is still available.
        this.registerReceiver(mLoginBroad, new IntentFilter("com.dalritra.me.ActivityLogin"));

        // Starts with a fresh TokenBean; onCaBootTokenSuccess later replaces it with the one
        // returned by the token manager.
        tokenBean = new TokenBean();

        TextView version = (TextView) findViewById(R.id.version);
        version.setText(DeviceUtils.getVersionName(this));

        getWindow().setSoftInputMode(131);
        tv_tips = (TextView) findViewById(R.id.tv_tips);
        loginLayout = (LinearLayout) findViewById(R.id.login_ll);
        tv_tips.setVisibility(View.GONE);
        login_account_auto = (EditText) findViewById(R.id.login_account_auto);
        // When NEED_LOGIN_PASM is set, the account field accepts free text such as a URI-style
        // name; otherwise it shows a phone keypad.
        login_account_auto.setInputType(MeContants.NEED_LOGIN_PASM ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI : InputType.TYPE_CLASS_PHONE);
        login_account_auto.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                textChanged(s);
            }
        });
        login_password_et = (EditText) findViewById(R.id.login_password_et);
        login_btn = (LinearLayout) findViewById(R.id.login_btn);
        login_btn.setOnClickListener(this);

        rl_btn_setting = (ImageButton) findViewById(R.id.rl_btn_setting);
        rl_btn_setting.setOnClickListener(this);

        login_btn_text = (TextView) findViewById(R.id.login_btn_text);
        progress = (ProgressBar) findViewById(android.R.id.progress);
        progress.setVisibility(View.GONE);

        ImageButton setting= (ImageButton) findViewById(R.id.rl_btn_setting);
        setting.setOnClickListener(this);

        // 设置监听事件
        getUltraApp().getAppSessionManager().addServiceWatcher(this);
        getUltraApp().getTokenManager().setOnCaBootTokenListener(this);
    }

    @Override
    public boolean isExitCheck() {
        return false;
    }

    private void setTips(String s) {
        tv_tips.setVisibility(View.VISIBLE);
        tv_tips.setText(s);
    }

    private void hideTips() {
        tv_tips.setVisibility(View.GONE);
    }

    private void textChanged(Editable s) {
        onEditorChanged();
    }

    /**
     * Returns "" when the id is not in the current layout. Callers therefore treat a missing field
     * like an empty one, which is why a layout without the check-number field always gets the
     * check-number prompt.
     */
    protected String readEditor(int id) {
        EditText et = (EditText) findViewById(id);
        if (et == null) {
            return "";
        } else {
            return String.valueOf(et.getText());
        }
    }

    /**
     * Reached only after the service list has loaded. It stores the CA user name as the SIP id and
     * starts message polling. It then either opens the main screen or starts a contacts download
     * whose result returns through LoginBroad.
     */
    private void onLoginSuccess() {
        isLoging = false;
        hideTips();
        getUltraApp().getConfig().setUserSipId(tokenBean.getCAUserName());

        getUltraApp().getAppMessagePollManager().startPollService(ActivityLogin.this, MeContants.MESSAGE_DELAYTIME);

        switch (getUltraApp().getConfig().getMode()) {
            //获取新版通讯录
            default:
                if (!getUltraApp().getConfig().getIsHaveMeContactsData()) {
                    // Chooses the download mode from the stored contact count. A null count falls
                    // back to 5000, and 5000 is not above the limit, so mode 3 is used. A count of
                    // "8000" selects mode 4.
                    String count = getUltraApp().getConfig().getContactsCount();
                    int meContactsCount;
                    if (count == null) {
                        meContactsCount = 5000;
                    } else {
                        meContactsCount = Integer.valueOf(count);
                    }
                    // This flag must be set before the service is started, because LoginBroad
                    // drops the completion broadcast while it is false.
                    isLoadingContacts = true;
                    setTips(StringUtils.getResString(R.string.download_address_book));
                    if (meContactsCount > 5000) {
                        ContactsService.loadService(ActivityLogin.this, 4);
                    } else {
                        ContactsService.loadService(ActivityLogin.this, 3);
                    }
                } else {
                        toMain2Activity();
                }
                break;
        }
    }

    /**
     * Sets the login gate back to true so the button responds again. It then restores the inputs
     * and shows the generic failure dialog.
     */
    private void onLoginFailed() {
        tokenBean.setLogin(true);
        isLoging = false;
        hideTips();
        enable(true);
        show_message_dlg(StringUtils.getResString(R.string.loginFail), StringUtils.getResString(R.string.fail_application_list));
    }

    /**
     * Passing false shows the "logging in" text and spinner and blocks the button and both text
     * fields. Passing true reverses this; the check-number field is not touched.
     */
    private void enable(boolean b) {
        if (b) {
            login_btn_text.setText(R.string.login);
            progress.setVisibility(View.GONE);
        } else {
            login_btn_text.setText(R.string.loging);
            progress.setVisibility(View.VISIBLE);
        }

            login_btn.setClickable(b);
            login_account_auto.setEnabled(b);
            login_password_et.setEnabled(b);
        isLock = b;
    }

    @SuppressLint("NewApi")
    public void show_message_dlg(String strTitle, String strMsg) {
        CustomDialog dialog = new CustomDialog(this, 1);
        dialog.setTitle(strTitle);
        dialog.setContent(strMsg);
        dialog.setOnOneBtnClickListener(new CustomDialog.OneBtnClickListener() {
            @Override
            public void onClickBtn() {
            }
        });
        dialog.show(getFragmentManager(),"");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                // The flag works as a re-entry guard. Clearing it before onLogin makes a second
                // tap ignored until a failure or validation path sets it back to true.
                boolean isLogin = tokenBean.isLogin();

                if (isLogin) {
                    tokenBean.setLogin(false);
                    onLogin();
                }
                break;
            case R.id.rl_btn_setting:
                onSettting();
                break;
            case R.id.checknumbutton:
                getCheckNum();
                break;
        }
    }

    /**
     * Settings open only while the login gate is true. This is not the case while a token request
     * is in flight.
     */
    private void onSettting() {

        if (tokenBean.isLogin()) {
            Intent intent = new Intent(this, ActivityChangeSet.class);
            startActivity(intent);
        }
    }

    /**
     * Validation failures return early and reopen the gate. Past validation, the password is
     * stored only as a 30-character MD5 form, but the plain password is still handed to the token
     * manager. The result arrives asynchronously via onCaBootTokenSuccess or onCaBootTokenFail.
     */
    @SuppressLint("NewApi")
    private void onLogin() {
        ContactsService.loadService(ActivityLogin.this, 2);

        String id = readEditor(R.id.login_account_auto);
        String pw = readEditor(R.id.login_password_et);
        // The account is checked before the password, so only one prompt appears even when both
        // fields are empty.
        if (id.length() == 0) {
            tokenBean.setLogin(true);

            CustomDialog dialog = new CustomDialog(this, 1);
            dialog.setTitle(Tools.getStringFormRes(this,R.string.layout_prompt));
            dialog.setContent(Tools.getStringFormRes(this,R.string.inputAccount));
            dialog.show(getFragmentManager(),"");
            return;
        } else if (pw.length() == 0) {
            tokenBean.setLogin(true);

            CustomDialog dialog = new CustomDialog(this, 1);
            dialog.setTitle(Tools.getStringFormRes(this,R.string.layout_prompt));
            dialog.setContent(Tools.getStringFormRes(this,R.string.inputPwd));
            dialog.show(getFragmentManager(),"");

            return;
        }

        String pw_md5_30 = MD5.getMD5_30(pw);
        getUltraApp().getConfig().setUserPassWordMD5(pw_md5_30);
        isLoging = true;
        enable(false);

        getUltraApp().getConfig().setUserLoginName(id);

        // The check number is read only after the UI is locked and the login name is saved. An
        // empty value therefore has to undo the lock, the isLoging flag and the gate by hand.
        if (MeContants.Is_Need_CheckNum) {
            String checkNum = readEditor(R.id.checknumcontent);
            if (checkNum.length() == 0) {
                CustomDialog dialog = new CustomDialog(this, 1);
                dialog.setTitle(Tools.getStringFormRes(this,R.string.layout_prompt));
                dialog.setContent(Tools.getStringFormRes(this,R.string.inputCheckNum));
                dialog.show(getFragmentManager(),"");
                isLoging = false;
                tokenBean.setLogin(true);
                enable(true);
                return;
            }
            getUltraApp().getTokenManager().getBootTokenFromCAOnOtherThread(id, pw, checkNum);
        } else {
            getUltraApp().getTokenManager().getBootTokenFromCAOnOtherThread(id, pw);
        }
    }

    /**
     * Always returns true and does nothing else, so text changes in the account field have no
     * effect yet.
     */
    boolean onEditorChanged() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // The cleanup and super.onDestroy both run only when the app object is available.
        if (getUltraApp() != null) {
            if (mLoginBroad != null) unregisterReceiver(mLoginBroad);
            getUltraApp().getAppSessionManager().removeServiceWatcher(this);
            getUltraApp().getTokenManager().setOnCaBootTokenListener(null);
            super.onDestroy();
        }
    }

    @Override
    public void onServiceChange() {
    }

    @Override
    public void onServiceLoadSuccess() {
        DebugUtil.e("ActivityLogin onServiceLoadSuccess");
        onLoginSuccess();
    }

    @Override
    public void onServiceLoadFailed() {
        DebugUtil.e("ActivityLogin onServiceLoadFailed");
        // onLoginFailed also calls enable(true), so the UI is restored twice on this path, which
        // does no harm.
        enable(true);
        onLoginFailed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isLoging) {
            Tools.switch_home(this);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onCaBootTokenSuccess(TokenBean tokenbean) {
        this.tokenBean = tokenbean;
        runOnUiThread(new JniRegisterRun());
    }

    @Override
    public void onCaBootTokenFail(String errorMessage) {

        runOnUiThread(new CALoginFailRun(errorMessage));
    }

    @Override
    public void onCaBootTokenAfterTime() {

    }

    /**
     * Downloads the check-number image and shows it in mCheckNumButton. The button background is
     * blue while loading and red afterwards. An empty or null response leaves the old image in
     * place.
     */
    private void getCheckNum() {

        NetWorkTask task = new NetWorkTask(this, new BaseNetWorkTask.NetWorkTaskListener() {

            @Override
            public void showLoadingDialog() {
                mCheckNumButton.setBackgroundColor(Color.BLUE);
            }

            @Override
            public void loadSuccess(byte[] data, String loadTag, String requestTag) {
                if (data != null && data.length > 0) {
                    Bitmap imageBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    mCheckNumButton.setImageBitmap(imageBitmap);
                }
            }

            @Override
            public boolean isSig() {
                return false;
            }

            @Override
            public void loadFaild(String errorInfor) {
            }

            @Override
            public HashMap<String, String> getHeaders() {
                return null;
            }

            @Override
            public void disMissLoadingDialog() {
                mCheckNumButton.setBackgroundColor(Color.RED);
            }

            @Override
            public String getUrl() {
                return MeContants.meServerUrl2(MeContants.meServerIp) + "/OpenCA/getCheckNumber";
            }

            @Override
            public HashMap<String, Object> getLoadParams() {

                HashMap<String, Object> data = new HashMap<String, Object>();
                // Joins the device IMEI and the current time in milliseconds with an underscore.
                // For example, an IMEI X at time 1700000000000 gives "X_1700000000000", so each
                // request carries a distinct key.
                String imei = MeContants.getIMEI(ActivityLogin.this);
                long currentTime = System.currentTimeMillis();
                data.put("IMEI_TIME", imei + "_" + currentTime);

                return data;
            }

            @Override
            public HashMap<String, Object> getLoadMoreParms() {
                return null;
            }
        });
        task.get();
    }

    /**
     * Posts the current text of the account field as masterAcc to the sendSMS endpoint. Every
     * callback is empty, so the result and any error are ignored.
     */
    private void sendSMS() {

        NetWorkTask task = new NetWorkTask(this, new BaseNetWorkTask.NetWorkTaskListener() {

            @Override
            public void showLoadingDialog() {
            }

            @Override
            public boolean isSig() {
                return false;
            }

            @Override
            public void loadSuccess(byte[] data, String loadTag, String requestTag) {
            }

            @Override
            public void loadFaild(String errorInfor) {
            }

            @Override
            public HashMap<String, String> getHeaders() {
                return null;
            }

            @Override
            public void disMissLoadingDialog() {
            }

            @Override
            public String getUrl() {
                return MeContants.meServerUrl2(MeContants.meServerIp) + "/OpenCA/sendSMS";
            }

            @Override
            public HashMap<String, Object> getLoadParams() {

                HashMap<String, Object> data = new HashMap<>();

                String userName = readEditor(R.id.login_account_auto);
                data.put("masterAcc", userName);
                return data;
            }

            @Override
            public HashMap<String, Object> getLoadMoreParms() {
                return null;
            }
        });
        task.get();
    }

    public void toMain2Activity() {
        // Close state 0 is set before the main screen starts. Calling finish() takes the login
        // screen off the back stack.
        Intent intent = new Intent(ActivityLogin.this, ActivityMain2.class);
        getUltraApp().setCloseState(0);
        ActivityLogin.this.startActivity(intent);
        ActivityLogin.this.finish();
    }

    /**
     * Parses the decrypted directory JSON and updates the local contacts store. Any result code
     * other than "1" still goes on to the main screen, but with a failure tip. An empty input
     * returns without navigating, which leaves the user on this screen.
     */
    public void handleDownLoadAllEmployes(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        Json json = new Json(result);
        String result_code = json.getString("result");
        String createTime = json.getString("time");
        if (StringUtils.isBlank(result_code) || (!result_code.equals("1"))) {//下载失败
            setTips(StringUtils.getResString(R.string.fail_download_contacts1));//通讯录数据下载失败
            toMain2Activity();
            return;
        }

        // Each user is read by the fields "account", "deptid", "username", "mobile", "type" and an
        // integer "state".
        Json usersArr[] = json.getJsonArray("user");

        ArrayList<ContentValues> values = new ArrayList<>();
        for (Json userJson : usersArr) {
            String userAccount = userJson.getString("account");
            String depId = userJson.getString("deptid");
            String userName = userJson.getString("username");
            String mobile = userJson.getString("mobile");
            String type = userJson.getString("type");
            int state = userJson.getInt("state");

            String userNameQuanPin = CnToSpell.getFullSpell(userName);
            String userNameJianPin = CnToSpell.getFirstSpell(userName);

            // State 3 marks a removed user: the local contact with that account is deleted and no
            // row is queued for it.
            if (state == 3) {
                MeContactsUtils.deleteContactWithUserAccount(this, userAccount);
                continue;
            }

            // Every kept row carries the response's single "time" value as createTime. The same
            // value is saved below as the last update time.
            ContentValues value = new ContentValues();
            value.put(ContactsColumnModel.userAccount, userAccount);
            value.put(ContactsColumnModel.userName, userName);
            value.put(ContactsColumnModel.minimumDepartmentId, depId);
            value.put(ContactsColumnModel.pinyin, userNameQuanPin);
            value.put(ContactsColumnModel.userNameJianPin, userNameJianPin);
            value.put(ContactsColumnModel.mobile, mobile);
            value.put("departmentType", type);
            value.put(ContactsColumnModel.createTime, createTime);

            values.add(value);
        }

        // A response that only deletes users, or has none, skips the bulk insert. It is still
        // recorded as having contacts data, so the next login goes straight to the main screen.
        if (values.size() > 0) {
            MeContactsUtils.bulkInsertContacts(this, MeContactsUtils.getUpdataContentValuesArr(values));
        }
        getUltraApp().getConfig().setIsHaveMeContactsData(true);
        getUltraApp().getConfig().setLastUpdataMinimumDepEmployeTime(createTime);
        this.toMain2Activity();
    }

    /**
     * Runs on the UI thread after a boot token arrives. It keeps the gate closed, shows the
     * service-download tip and starts the service-list load. That load finishes through
     * onServiceLoadSuccess or onServiceLoadFailed.
     */
    private class JniRegisterRun implements Runnable {

        @Override
        public void run() {
            tokenBean.setLogin(false);
            setTips(StringUtils.getResString(R.string.download_service));//正在下载服务列表
            getUltraApp().getAppSessionManager().loadAppServiceListFromNet();
        }
    }

    /**
     * Carries the token manager's error text to the UI thread. There it shows the text in a dialog
     * and reopens the gate and inputs.
     */
    private class CALoginFailRun implements Runnable {

        public String errorMessage;

        public CALoginFailRun(String errorMsg) {
            errorMessage = errorMsg;
        }

        @Override
        public void run() {
            isLoging = false;
            hideTips();
            show_message_dlg(StringUtils.getResString(R.string.account_tips), errorMessage);
            tokenBean.setLogin(true);
            enable(true);
        }

    }

    /**
     * 通知刷新通讯录
     */
    public class LoginBroad extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Flags 3 and 4 match the two download modes chosen in onLoginSuccess. The downloaded
            // data is read from config, not from the intent, and passed to mHandler as message 1.
            if (intent != null && isLoadingContacts) {
                int flag = intent.getIntExtra("com.dalritra.melite", -1);
                switch (flag) {
                    case 3:
                    case 4:
                        String data = getUltraApp().getConfig().getUserContactsString();
                        mHandler.sendMessage(mHandler.obtainMessage(1, data));
                        break;

                }
            }
        }
    }

    /**
     * Handles message 1 from LoginBroad. A blank payload or any exception during decoding or
     * parsing still opens the main screen, with a failure tip, so the user is never left stuck on
     * the login screen.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String data = (String) msg.obj;
                    if (StringUtils.isBlank(data)) {
                        setTips(StringUtils.getResString(R.string.fail_download_contacts));
                        toMain2Activity();
                    } else {
                        try {
                            // The stored string is Des3-encrypted and must be decoded before
                            // handleDownLoadAllEmployes can parse it as JSON.
                            handleDownLoadAllEmployes(Des3.decode(data));
                        } catch (Exception e) {
                            e.printStackTrace();
                            setTips(StringUtils.getResString(R.string.fail_download_contacts1));
                            toMain2Activity();
                        }
                    }
                    break;
            }
        }
    };

}
