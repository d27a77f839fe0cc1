/*
 * Runs a token-based mobile login screen. Its flow is CA boot token, then the app service list,
 * then an optional contact-directory download, then the main screen. A non-empty "SubToken" intent
 * extra starts the login at once, and the account, password and settings views stay hidden.
 * TokenManager callbacks and AppSessionManager watcher callbacks carry control from one stage to
 * the next. When the local contact data is missing, ContactsService fetches it and a broadcast
 * reports completion. The encrypted payload is then decoded and written to the contacts provider
 * before ActivityMain2 replaces this activity.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.dalritra.android.util.MeContactsUtils;
import com.dalritra.android.util.StringUtils;

import dalrevo.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as the session-service watcher and the CA boot-token listener in proformCreate
 * and removes both in onDestroy, so callbacks reach only a live instance.
 */
public class ActivityLoginMobile extends BaseActivity implements AppSessionManager.AppServiceWatcher, View.OnClickListener, TokenManager.CaBootTokenListener {

	private EditText login_account_auto;
	private EditText login_password_et;
	private EditText mCheckNumEditText;
	/**
	 * Mirrors the last argument passed to enable(), so it is true while the form is editable and
	 * false while a login is shown as running.
	 */
	private boolean isLock = false;
	/**
	 * Gates LoginBroad, whose contact broadcasts are ignored unless onLoginSuccess has started a
	 * contact download.
	 */
	private boolean isLoadingContacts = false;// 登录成功后正在下载通讯录
	private LinearLayout login_btn;
	private ImageButton rl_btn_setting;
	private TextView login_btn_text;
	private TextView tv_tips;
	private ProgressBar progress;
	/**
	 * True from onLogin until success or failure, and while set it makes the back key send the app
	 * home instead of closing this screen.
	 */
	private boolean isLoging = false;
	private LinearLayout loginLayout;
	private LoginBroad mLoginBroad;
	private ImageView mCheckNumButton; // 验证码
	private LinearLayout mCheckNumLayout; // 验证码布局
	private static final String savePassword = "1";// 标识 是否保存用户密码
	private static final String autoLogin = "1";

	private int version = 1;
	private TokenBean tokenBean;
	/**
	 * Login credential read from the launching intent and passed unchanged to the mobile
	 * boot-token request.
	 */
	String SubToken;

	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		Log.e("ddd", "xxxxxxxxxx");
		setContentView(MeContants.IS_Unicom_logo ? R.layout.activity_login_unicom : R.layout.activity_login);
		if (MeContants.IS_Liaoning_Name) {
			ImageView im = (ImageView) findViewById(R.id.iv_portrait);
			im.setImageResource(R.drawable.liaoning_logo);
		}
		getUltraApp().getConfig().getMeServerIp();
		// Calls ContactsService with mode 2, the same call onLogin makes before each token
		// request.
		ContactsService.loadService(this, 2);

		mLoginBroad = new LoginBroad();
		// The receiver listens on this action string and must be unregistered in onDestroy, which
		// the code does.
		registerReceiver(mLoginBroad, new IntentFilter("com.dalritra.me.ActivityLogin"));
		tokenBean = new TokenBean();
		TextView version = (TextView) findViewById(R.id.version);
		version.setText(DeviceUtils.getVersionName(this));

		getWindow().setSoftInputMode(131);

		tv_tips = (TextView) findViewById(R.id.tv_tips);
		loginLayout = (LinearLayout) findViewById(R.id.login_ll);

		tv_tips.setVisibility(View.GONE);
		login_account_auto = (EditText) findViewById(R.id.login_account_auto);
		login_account_auto.setInputType(MeContants.NEED_LOGIN_PASM ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI : InputType.TYPE_CLASS_PHONE);
		login_account_auto.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				textChanged(s);
			}
		});

		// The input views and buttons start invisible because login here is driven by the intent
		// token rather than typed credentials.
		login_account_auto.setVisibility(View.INVISIBLE);
		login_password_et = (EditText) findViewById(R.id.login_password_et);
		login_password_et.setVisibility(View.INVISIBLE);
		login_btn = (LinearLayout) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(this);
		login_btn.setVisibility(View.INVISIBLE);
		rl_btn_setting = (ImageButton) findViewById(R.id.rl_btn_setting);
		rl_btn_setting.setOnClickListener(this);
		rl_btn_setting.setVisibility(View.INVISIBLE);
		login_btn_text = (TextView) findViewById(R.id.login_btn_text);
		progress = (ProgressBar) findViewById(android.R.id.progress);
		progress.setVisibility(View.GONE);

		ImageButton setting = (ImageButton) findViewById(R.id.rl_btn_setting);
		setting.setOnClickListener(this);

		getUltraApp().getAppSessionManager().addServiceWatcher(this);

		// Set before onLogin runs so the token result from the worker thread has a listener to
		// reach.
		getUltraApp().getTokenManager().setOnCaBootTokenListener(this);
		Intent intent = getIntent();
		if (intent != null) {
			SubToken = intent.getStringExtra("SubToken");
			// An empty or absent SubToken shows a toast and closes the screen, so no request is
			// made without a token.
			if (!TextUtils.isEmpty(SubToken)) {
				onLogin();
			} else {
				Toast.makeText(this, "没有登录token", 1000).show();
				finish();
			}
		}
	}

	public boolean isExitCheck() {
		return false;
	}

	private void setTips(String tips) {
		tv_tips.setVisibility(View.VISIBLE);
		tv_tips.setText(tips);
	}

	private void hideTips() {
		tv_tips.setVisibility(View.GONE);
	}

	private void textChanged(Editable s) {
		onEditorChanged();
	}

	/**
	 * Returns an empty string when no EditText with that id is in the layout, so callers can test
	 * length without a null check.
	 */
	protected String readEditor(int id) {
		EditText et = (EditText) findViewById(id);
		return et == null ? "" : String.valueOf(et.getText());
	}

	/**
	 * Reached through onServiceLoadSuccess once the service list has loaded, and it stores the CA
	 * user name as the SIP id before starting message polling.
	 */
	private void onLoginSuccess() {
		isLoging = false;
		hideTips();
		getUltraApp().getConfig().setUserSipId(tokenBean.getCAUserName());
		getUltraApp().getAppMessagePollManager().startPollService(this, MeContants.MESSAGE_DELAYTIME);
		getUltraApp().getConfig().getMode();
		if (!getUltraApp().getConfig().getIsHaveMeContactsData()) {
			String count = getUltraApp().getConfig().getContactsCount();
			int meContactsCount;
			// A missing stored count falls back to 5000, which is not above the threshold and so
			// selects mode 3; a stored "6000" selects mode 4.
			if (count == null) {
				meContactsCount = 5000;
			} else {
				meContactsCount = Integer.valueOf(count);
			}
			// Must be set before the download starts, or LoginBroad would drop the completion
			// broadcast.
			isLoadingContacts = true;
			setTips(StringUtils.getResString(R.string.download_address_book));
			if (meContactsCount > 5000) {
				ContactsService.loadService(this, 4);
			} else {
				ContactsService.loadService(this, 3);
			}

		} else {
			toMain2Activity();
		}
	}

	private void onLoginFailed() {

		// Resets the token flag to true, the state that onClick requires before another login may
		// start.
		tokenBean.setLogin(true);
		isLoging = false;
		hideTips();
		enable(true);
		show_message_dlg(StringUtils.getResString(R.string.loginFail), StringUtils.getResString(R.string.fail_application_list));

	}

	/**
	 * Toggles the button label, the spinner and input enablement together, so the form reads as
	 * either idle (true) or logging in (false).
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

	/**
	 * Shows a one-button CustomDialog whose button handler does nothing, so the dialog works only
	 * as a notice.
	 */
	@SuppressLint("NewApi")
	public void show_message_dlg(String strTitle, String strMsg) {
		CustomDialog dialog = new CustomDialog(this, 1);
		dialog.setTitle(strTitle);
		dialog.setContent(strMsg);
		dialog.setOnOneBtnClickListener(new CustomDialog.OneBtnClickListener() {

			public void onClickBtn() {
			}
		});
		dialog.show(getFragmentManager(), "");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			// A new login starts only while the token flag is true, and clearing it first stops
			// repeated taps from issuing overlapping requests until a failure path sets it back.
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

	private void onSettting() {
		if (tokenBean.isLogin()) {
			Intent intent = new Intent(this, ActivityChangeSet.class);
			startActivity(intent);
		}
	}

	/**
	 * Every path sets isLoging, so the back-key guard is active even when the check-number branch
	 * stops early to ask for input.
	 */
	@SuppressLint("NewApi")
	private void onLogin() {
		ContactsService.loadService(this, 2);
		tokenBean.setLogin(true);
		isLoging = true;
		if (MeContants.Is_Need_CheckNum) { // 验证码登陆

			String checkNum = readEditor(R.id.checknumcontent);

			// An empty code shows a prompt and returns without calling TokenManager, and isLoging
			// stays true until another outcome clears it.
			if (checkNum.length() == 0) {
				CustomDialog dialog = new CustomDialog(this, 1);
				dialog.setTitle(Tools.getStringFormRes(this, R.string.layout_prompt));
				dialog.setContent(Tools.getStringFormRes(this, R.string.inputCheckNum));
				dialog.show(getFragmentManager(), "");
			} else {
				getUltraApp().getTokenManager().getBootTokenFromCAOnOtherThread("", "", checkNum);
			}
		} else {
			// The default path sends only SubToken, and the empty strings fill the account and
			// password slots.
			getUltraApp().getTokenManager().getBootTokenFromCAOnOtherThreadMobile("", "", SubToken);
		}
	}

	boolean onEditorChanged() {
		return true;

	}

	@Override
	protected void onDestroy() {
		// Teardown runs only when the application object is available, and clearing the token
		// listener keeps late CA callbacks from touching this destroyed activity.
		if (getUltraApp() != null) {
			if (mLoginBroad != null) unregisterReceiver(mLoginBroad);
			getUltraApp().getAppSessionManager().removeServiceWatcher(this);
			getUltraApp().getTokenManager().setOnCaBootTokenListener(null);
			super.onDestroy();
		}
	}

	public void onServiceChange() {

	}

	public void onServiceLoadSuccess() {
		DebugUtil.e("ActivityLogin onServiceLoadSuccess");
		onLoginSuccess();
	}

	/**
	 * Restores the form and then reports failure through onLoginFailed, which resets the token
	 * flag so the button works again.
	 */
	public void onServiceLoadFailed() {
		DebugUtil.e("ActivityLogin onServiceLoadFailed");
		enable(true);
		onLoginFailed();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// While a login is running, the back key moves the app to the home screen and returns
		// true, so the activity is not finished mid-login.
		if (keyCode == KeyEvent.KEYCODE_BACK && isLoging) {
			Tools.switch_home(this);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Called off the UI thread, so only the field assignment happens here and the UI work is
	 * posted through runOnUiThread.
	 */
	public void onCaBootTokenSuccess(TokenBean cabt) {
		tokenBean = cabt;
		runOnUiThread(new JniRegisterRun());
	}

	public void onCaBootTokenAfterTime() {

	}

	/**
	 * Also called off the UI thread, and the message is carried into CALoginFailRun for the
	 * dialog.
	 */
	public void onCaBootTokenFail(String errorMessage) {
		runOnUiThread(new CALoginFailRun(errorMessage));
	}

	private class CALoginFailRun implements Runnable {

		public String errorMessage;

		public CALoginFailRun(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public void run() {
			isLoging = false;
			hideTips();
			show_message_dlg(StringUtils.getResString(R.string.account_tips), errorMessage);
			tokenBean.setLogin(true);
			enable(true);
		}
	}

	/**
	 * The service-list load started here finishes through onServiceLoadSuccess or
	 * onServiceLoadFailed on this watcher.
	 */
	private class JniRegisterRun implements Runnable {

		public void run() {
			tokenBean.setLogin(false);
			setTips(StringUtils.getResString(R.string.download_service));
			getUltraApp().getAppSessionManager().loadAppServiceListFromNet();
		}
	}

	/**
	 * Flags 3 and 4 match the ContactsService modes chosen in onLoginSuccess, and any other flag,
	 * or -1 when the extra is absent, is ignored.
	 */
	public class LoginBroad extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent != null && isLoadingContacts) {
				int flag = intent.getIntExtra("com.dalritra.melite", -1);
				switch (flag) {
				case 3:
				case 4:
					// The downloaded contacts are read from Config rather than the intent and
					// handed to mHandler as message 1.
					String data = getUltraApp().getConfig().getUserContactsString();
					mHandler.sendMessage(mHandler.obtainMessage(1, data));
					break;
				}
			}
		}
	}

	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the activity, so
	 * decoding and provider writes run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A blank payload still goes on to the main screen, after showing the
				// download-failure tip.
				if (StringUtils.isBlank((String) msg.obj)) {
					setTips(StringUtils.getResString(R.string.fail_download_contacts));
					toMain2Activity();
				} else {
					try {
						// The Des3.decode result must be the JSON text that
						// handleDownLoadAllEmployes parses, and any exception from decoding or
						// parsing follows the same failure route as a blank payload.
						handleDownLoadAllEmployes(Des3.decode((String) msg.obj));
					} catch (Exception e) {
						e.printStackTrace();
						setTips(StringUtils.getResString(R.string.fail_download_contacts));
						toMain2Activity();
					}
				}
				break;
			}
		}
	};

	/***
	 * 获取验证码
	 */
	private void getCheckNum() {
		// The check-number button background is blue during the request and red after it, and a
		// non-empty response is decoded as a bitmap image.
		NetWorkTask task = new NetWorkTask(this, new BaseNetWorkTask.NetWorkTaskListener() {

			@Override
			public void showLoadingDialog() {
				mCheckNumButton.setBackgroundColor(Color.BLUE);
			}

			@Override
			public void loadSuccess(byte[] data, String loadTag, String requestTag) {
				if (data != null && data.length > 0) {
					Bitmap image_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					mCheckNumButton.setImageBitmap(image_bitmap);
				}
			}

			@Override
			public void loadFaild(String errorInfor) {
			}

			@Override
			public boolean isSig() {
				return false;
			}

			@Override
			public String getUrl() {
				return MeContants.meServerUrl2(MeContants.meServerIp) + "/OpenCA/getCheckNumber";
			}

			@Override
			public HashMap<String, Object> getLoadParams() {
				HashMap<String, Object> data = new HashMap<String, Object>();
				// Sends the device IMEI joined by an underscore to the current time in
				// milliseconds as the single IMEI_TIME parameter.
				String imeiString = MeContants.getIMEI(ActivityLoginMobile.this);
				long timeLong = System.currentTimeMillis();
				data.put("IMEI_TIME", imeiString + "_" + timeLong);
				return data;
			}

			@Override
			public HashMap<String, Object> getLoadMoreParms() {
				return null;
			}

			@Override
			public void disMissLoadingDialog() {
				mCheckNumButton.setBackgroundColor(Color.RED);
			}

			@Override
			public HashMap<String, String> getHeaders() {
				return null;
			}

		});
		task.get();
	}

	/***
	 * 发送短信
	 */
	@SuppressWarnings("unused")
	private void sendSMS() {
		// Posts the text of the account field as masterAcc, and every callback has an empty body,
		// so the response is discarded.
		NetWorkTask task = new NetWorkTask(this, new BaseNetWorkTask.NetWorkTaskListener() {

			@Override
			public void showLoadingDialog() {
			}

			@Override
			public void loadSuccess(byte[] data, String loadTag, String requestTag) {
			}

			@Override
			public void loadFaild(String errorInfor) {
			}

			@Override
			public boolean isSig() {
				return false;
			}

			@Override
			public String getUrl() {
				return MeContants.meServerUrl2(MeContants.meServerIp) + "/OpenCA/sendSMS";
			}

			@Override
			public HashMap<String, Object> getLoadParams() {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("masterAcc", readEditor(R.id.login_account_auto));
				return data;
			}

			@Override
			public HashMap<String, Object> getLoadMoreParms() {
				return null;
			}

			@Override
			public void disMissLoadingDialog() {
			}

			@Override
			public HashMap<String, String> getHeaders() {
				return null;
			}

		});
		task.get();
	}

	public void toMain2Activity() {
		Intent intent = new Intent(this, ActivityMain2.class);
		// Resets the application's close state to 0 before opening the main screen, and finish()
		// removes this screen from the back stack.
		getUltraApp().setCloseState(0);
		startActivity(intent);
		finish();
	}

	/** 处理全部同事信息 */
	public void handleDownLoadAllEmployes(String data) {

		// Empty input returns with no navigation, so the user stays on this screen.
		if (TextUtils.isEmpty(data)) {
			return;
		}

		Json json = new Json(data);
		String result = json.getString("result");
		String time = json.getString("time");
		// Only a result of exactly "1" counts as success, and any other value shows a tip and
		// still opens the main screen.
		if (StringUtils.isBlank(result) || !result.equals("1")) {
			setTips(StringUtils.getResString(R.string.fail_download_contacts1));
			toMain2Activity();

		} else {
			Json[] usersArr = json.getJsonArray("user");
			ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
			for (Json user : usersArr) {
				String userAccount = user.getString("account");
				String depId = user.getString("deptid");
				String userName = user.getString("username");
				String mobile = user.getString("mobile");
				String type = user.getString("type");
				int state = user.getInt("state");
				String userNameQuanPin = CnToSpell.getFullSpell(userName);
				String userNameJianPin = CnToSpell.getFirstSpell(userName);
				// A record with state 3 deletes that account's contact, while every other state
				// becomes a row for the bulk insert, with full and initial pinyin taken from the
				// user name.
				if (state == 3) {
					MeContactsUtils.deleteContactWithUserAccount(this, userAccount);
				} else {
					ContentValues values = new ContentValues();
					values.put(ContactsColumnModel.userAccount, userAccount);
					values.put(ContactsColumnModel.userName, userName);
					values.put(ContactsColumnModel.minimumDepartmentId, depId);
					values.put(ContactsColumnModel.pinyin, userNameQuanPin);
					values.put(ContactsColumnModel.userNameJianPin, userNameJianPin);
					values.put(ContactsColumnModel.mobile, mobile);
					values.put("departmentType", type);
					values.put(ContactsColumnModel.createTime, time);
					valuesList.add(values);
				}

			}

			// The bulk insert is skipped when every record was a deletion, which leaves an empty
			// list.
			if (valuesList.size() > 0) {
				MeContactsUtils.bulkInsertContacts(this, MeContactsUtils.getUpdataContentValuesArr(valuesList));
			}
			// Sets the have-data flag and the last update time even when nothing was inserted, so
			// the next successful login skips the download in onLoginSuccess.
			getUltraApp().getConfig().setIsHaveMeContactsData(true);
			getUltraApp().getConfig().setLastUpdataMinimumDepEmployeTime(time);
			toMain2Activity();
		}
	}

}
