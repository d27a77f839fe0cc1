/*
 * Shows one employee's contact card, chosen by the account and department id passed in the
 * starting Intent. On create it binds views, reads those extras and queries the local
 * contacts-details provider. With no matching row it hides the card and posts a request to the
 * server; the reply is shown and also inserted into the provider, so the next visit can read it
 * locally. Both paths fill the same views and the same EmployeDetailsModel, which the SMS and call
 * handlers later read numbers from. A chat entry opens a conversation unless the Intent asked to
 * hide it.
 */
package com.dalritra.android.me.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalritra.android.asyncTask.BaseNetWorkTask;
import com.dalritra.android.asyncTask.NetWorkTask;
import com.dalritra.android.ca2.Des3;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.im.RongCloudAssortMessageManager;
import com.dalritra.android.me.provider.ContactsDetailsColumnModel;
import com.dalritra.android.me.provider.DBAsyncHandler;
import com.dalritra.android.me.provider.MeContactsUri;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.model.EmployeDetailsModel;
import com.dalritra.android.util.Json;
import com.dalritra.android.util.StringUtils;

import io.rong.imkit.RongIM;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * 员工详情	
 */
public class ActivityEmployeeDetail extends BaseActivity implements DBAsyncHandler.DBAsyncHandlerListener{
	private ImageView tel_iv;
	private ImageView headerImg;	
	private TextView officeCall;
	private TextView userName;
	private TextView department;
	private TextView mobile;
	private TextView email;
	private TextView address;
	private TextView note;
	/**
	 * Account and department id from the Intent; together they select the provider row and form
	 * the server request.
	 */
	private String userAccount;
	private String depId;

	private DBAsyncHandler mAsyncHandler;
	private ProgressDialog dialog;
	private ScrollView mScrollView;
	/**
	 * Stays null until one of the load paths has filled it; onSms, onCall and onCallOffice read
	 * their numbers from it.
	 */
	private EmployeDetailsModel employeDetailsModel;
	private RelativeLayout liaotian;

	// 从聊天界面跳转过来，屏蔽掉聊天入口
	private boolean showChatting;
	private String accountString;

	// 进入其他页面
	public static void toActivity(Activity activity, String userAccount,
			String depId) {
		Intent intent = new Intent(activity, ActivityEmployeeDetail.class);
		intent.putExtra("userAccount", userAccount);
		intent.putExtra("depId", depId);
		activity.startActivity(intent);
	}

	// 从聊天界面跳转过来，屏蔽掉聊天入口
	public static void toActivity(Activity activity, String userAccount,
			String depId, boolean showChatting) {
		Intent intent = new Intent(activity, ActivityEmployeeDetail.class);
		intent.putExtra("userAccount", userAccount);
		intent.putExtra("depId", depId);
		// Only this overload sets the flag; the other one leaves receiveIntent reading false, so
		// the chat entry stays visible.
		intent.putExtra("showChatting", showChatting);
		activity.startActivity(intent);
	}

	/**
	 * The order matters: the handler must exist before setListener registers on it, receiveIntent
	 * hides the chat row that findViewId looked up, and the database query needs the account and
	 * department id that receiveIntent stores.
	 */
	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_employee_detail);
		findViewId();
		initProperty();
		setListener();
		receiveIntent();
		queryUserDetailsFromDb();
	}

	void initProperty() {
		mAsyncHandler = new DBAsyncHandler(getContentResolver());
		dialog = new ProgressDialog(this);
		dialog.setMessage(StringUtils.getResString(R.string.downloading));
	}

	/**
	 * Registers this activity for the handler's completion callbacks, using the handler created in
	 * initProperty.
	 */
	void setListener() {
		mAsyncHandler.setOnDBAsyncHandlerListener(this);
	}

	void findViewId(){
		userName = (TextView) findViewById(R.id.userName);
		department = (TextView) findViewById(R.id.dept);
		mobile = (TextView) findViewById(R.id.phone);
		officeCall = (TextView) findViewById(R.id.tel);
		email = (TextView) findViewById(R.id.email);
		address = (TextView) findViewById(R.id.address);
		note = (TextView) findViewById(R.id.mood);
		mScrollView = (ScrollView)findViewById(R.id.contentLayout);
		headerImg = (ImageView)findViewById(R.id.headerImg);
		tel_iv = (ImageView)findViewById(R.id.tel_iv);
		liaotian = (RelativeLayout) findViewById(R.id.liaotian);
		liaotian.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				liaotian();
			}
		});
		// Read straight from the Intent because receiveIntent, which fills the field, runs after
		// this method; the avatar URL for that account comes from the app config.
		String userAccount = getIntent().getStringExtra("userAccount");
		ImageLoader imageLoader = ImageLoader.getInstance();
		String photoPath = getUltraApp().getConfig().getLargeHeaderUrl(userAccount);
		imageLoader.displayImage(photoPath, headerImg);
	}
	
	/**
	 * 开始聊天
	 */
	protected void liaotian() {
		// The chat screen opens only when the IM instance exists; it gets the account and the
		// display name kept for that account in the manager's private-chat map.
		if (RongIM.getInstance() != null) {
            Intent mIntent=new Intent(this,ActivityActionBarFragment.class);
            mIntent.putExtra("sipId", userAccount);
            mIntent.putExtra("sName", RongCloudAssortMessageManager.getInstance(getUltraApp()).getPrivates().get(userAccount));
            startActivity(mIntent);
		}
	}
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	void receiveIntent() {
		if (getIntent() != null) {
			userAccount = getIntent().getStringExtra("userAccount");
			depId = getIntent().getStringExtra("depId");

			// 从聊天界面跳转过来，屏蔽掉聊天入口
			showChatting = getIntent().getBooleanExtra("showChatting", false);

			if (showChatting) {
				liaotian.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs a synchronous query on the calling thread that must match both account and department
	 * id, so the same account under another department is a separate row.
	 */
	void queryUserDetailsFromDb() {
		Uri queryConUri = MeContactsUri.QUERY_CONTACT_DETAILS_URI;
		String selection = "meContactsDetailsTable."
				+ ContactsDetailsColumnModel.userAccount + " = ?"+ " and "+
				"meContactsDetailsTable."+ContactsDetailsColumnModel.departmentId+" = ?";
		String[] selectionArgs = { userAccount, depId };
		Cursor cursor = this.getContentResolver().query(queryConUri, null,
				selection, selectionArgs, null);
		// The finally block closes the cursor even if filling the views throws.
		try {
			setUserDetailsFromDB(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	void setUserDetailsFromDB(Cursor cursor) {
		// A null cursor or zero rows means nothing is cached: the card is hidden and the server is
		// asked instead, and the reply path makes it visible again.
		if (cursor == null || cursor.getCount() <= 0) {
			mScrollView.setVisibility(View.GONE);
			getUserDetailsFromNetWork();
			return;
		} else {
			mScrollView.setVisibility(View.VISIBLE);
		}
		// Each row overwrites the views and the model, so with several matches the last row is
		// what stays shown.
		while (cursor.moveToNext()) {
			String userName = cursor.getString(cursor
					.getColumnIndex(ContactsDetailsColumnModel.userName));
			String userAccount = cursor.getString(cursor
					.getColumnIndex(ContactsDetailsColumnModel.userAccount));
			String mobile = cursor.getString(cursor
					.getColumnIndex(ContactsDetailsColumnModel.mobile));
			String officeTel = cursor.getString(cursor
					.getColumnIndex(ContactsDetailsColumnModel.telephone));
			String email = cursor.getString(cursor
					.getColumnIndex(ContactsDetailsColumnModel.email));
			String address = cursor.getString(cursor
					.getColumnIndex(ContactsDetailsColumnModel.address));
			String note = cursor.getString(cursor
					.getColumnIndex(ContactsDetailsColumnModel.note));
			String department = cursor.getString(cursor
					.getColumnIndex(ContactsDetailsColumnModel.deptName));

			this.userName.setText(getString(userName));
			this.mobile.setText(getString(mobile));
			String sOfficeTel = getString(officeTel);
			// An empty office number hides the phone icon and leaves the office text as it was.
			if(TextUtils.isEmpty(sOfficeTel)){
				tel_iv.setVisibility(View.GONE);
			}else{
				officeCall.setText(sOfficeTel);
			}
			this.department.setText(getString(department));
			this.address.setText(getString(address));
			this.email.setText(getString(email));

			// 进行两次解码（存在奇怪的Url 二次编码）
			String decodedNote = URLDecoder.decode(getString(note));
			// Two passes turn a twice-encoded value such as %2520 into %20 and then into a space;
			// text with no escapes passes through unchanged.
			decodedNote = URLDecoder.decode(decodedNote);
			this.note.setText(getString(decodedNote));

			employeDetailsModel = new EmployeDetailsModel(userName,
					userAccount, department, mobile, officeTel, email, address,
					note);
		}

	}

	/**
	 * Fills the card from the server reply, which arrives here after Des3.decode.
	 */
	void setUserDetailsFromNetWork(String params) {
		// a reply without the person (e.g. one removed on the server) is no detail
		if (!StringUtils.isBlank(params) && !StringUtils.isBlank(new Json(params).getString("account"))) {
			mScrollView.setVisibility(View.VISIBLE);
			Json json = new Json(params);
			String userName = json.getString("username");
			String userAccount = json.getString("account");
			String mobile = json.getString("mobile");
			String officeTel = json.getString("telephone");
			String email = json.getString("email");
			String address = json.getString("address");
			String note = json.getString("note");
			String department = json.getString("deptname");
			employeDetailsModel = new EmployeDetailsModel(userName,
					userAccount, department, mobile, officeTel, email, address,
					note);

			// The row is cached with the department id from the Intent, not from the reply, so the
			// next query with the same account and department finds it. The note is stored before
			// decoding, which keeps the database path's double decode valid.
			ContentValues values = new ContentValues();
			values.put(ContactsDetailsColumnModel.userName, userName);
			values.put(ContactsDetailsColumnModel.userAccount, userAccount);
			values.put(ContactsDetailsColumnModel.departmentId, depId);
			values.put(ContactsDetailsColumnModel.mobile, mobile);
			values.put(ContactsDetailsColumnModel.telephone, officeTel);
			values.put(ContactsDetailsColumnModel.email, email);
			values.put(ContactsDetailsColumnModel.deptName, department);
			values.put(ContactsDetailsColumnModel.address, address);
			values.put(ContactsDetailsColumnModel.note, note);
			// The insert goes through the async handler, so the views are set without waiting for
			// it; onInsertComplete does nothing with the result.
			insertUserDetails(values);

			this.userName.setText(getString(userName));
			this.mobile.setText(getString(mobile));
			String sOfficeTel = getString(officeTel);
			if(TextUtils.isEmpty(sOfficeTel)){
				tel_iv.setVisibility(View.GONE);
			}else{
				officeCall.setText(sOfficeTel);
			}
			this.department.setText(getString(department));
			this.address.setText(getString(address));
			this.email.setText(getString(email));
			
			// 同上，进行两次解码
			note =  URLDecoder.decode(getString(note));
			note =  URLDecoder.decode(note);
			
			this.note.setText(getString(note));
		} else {
			// A blank reply or a missing account hides the card and shows the failure toast.
			mScrollView.setVisibility(View.GONE);
			Toast.makeText(this, R.string.fail_perple_details, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Null values are ignored; otherwise an insert is queued with token 0.
	 */
	void insertUserDetails(ContentValues values) {
		if (values == null) {
			return;
		}
		mAsyncHandler.insert(0, MeContactsUri.INSERT_CONTACTS_DETAILS_URI,
				values);
	}

	public void onFinish(View v) {
		finish();
	}

	/**
	 * Opens the messaging app addressed to the model's mobile number, or shows a toast when that
	 * number is blank.
	 */
	public void onSms(View v) {
		if(StringUtils.isBlank(employeDetailsModel.getMobile())){
			Toast.makeText(ActivityEmployeeDetail.this, R.string.noPhone, Toast.LENGTH_SHORT).show();
		} else{
			Uri uri = Uri.parse("smsto:"+employeDetailsModel.getMobile());
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(it);
		}
	}

	/**
	 * Uses the CALL action, which places the call directly rather than opening the dialer; that
	 * action needs the CALL_PHONE permission.
	 */
	public void onCall(View v) {
		if(StringUtils.isBlank(employeDetailsModel.getMobile())){
			Toast.makeText(ActivityEmployeeDetail.this, R.string.noPhone, Toast.LENGTH_SHORT).show();
		} else{
			Intent phoneIntent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + employeDetailsModel.getMobile()));
			startActivity(phoneIntent);
		}
	}
	/**
	 * Same as onCall but with the office number, and with the same toast when it is blank.
	 */
	public void onCallOffice(View v) {
		if(StringUtils.isBlank(employeDetailsModel.getOfficeTel())){
			Toast.makeText(ActivityEmployeeDetail.this, R.string.noPhone, Toast.LENGTH_SHORT).show();
		} else{
			Intent phoneIntent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + employeDetailsModel.getOfficeTel()));
			startActivity(phoneIntent);
		}
	}

	@Override
	public void onBulkInsertComplete(int arg0, int arg1) {

	}

	@Override
	public void onDeleteComplete(int arg0, Object arg1, int arg2) {

	}

	@Override
	public void onInsertComplete(int arg0, Object arg1, Uri arg2) {

	}

	/**
	 * An async query result goes through the same path as the synchronous one, including the
	 * network fallback on an empty cursor.
	 */
	@Override
	public void onQueryComplete(int arg0, Object arg1, Cursor cursor) {
		setUserDetailsFromDB(cursor);
	}

	@Override
	public void onUpdateComplete(int arg0, Object arg1, int arg2) {

	}
	
	/**
	 * Posts one request. The listener shows the progress dialog, turns the reply bytes into a
	 * string with the platform charset, runs it through Des3.decode and hands it to
	 * setUserDetailsFromNetWork. It shows a toast on a thrown exception or a failed load.
	 */
	public void getUserDetailsFromNetWork() {
		NetWorkTask mNetWorkTask = new NetWorkTask(this,
				new BaseNetWorkTask.NetWorkTaskListener() {

					@Override
					public void showLoadingDialog() {
						dialog.show();
					}

					@Override
					public void loadSuccess(byte[] bytes, String tag,
							String requestTag) {
						String response = new String(bytes);
						try {
							String params = Des3.decode(response);
							setUserDetailsFromNetWork(params);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ActivityEmployeeDetail.this,
									R.string.fail_perple_details, Toast.LENGTH_SHORT)
									.show();
						}
						
					}

					@Override
					public void loadFaild(String message) {
						Toast.makeText(ActivityEmployeeDetail.this,
								R.string.fail_perple_details, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public boolean isSig() {
						return true;
					}

					@Override
					public String getUrl() {
						// Host and port are read from MeContants each time the URL is built.
						return "http://"+MeContants.meServerIp+":"+MeContants.httpServerPort+"/MeOpen/mobile/getuserinfo";
					}

					@Override
					public HashMap<String, Object> getLoadParams() {
						HashMap<String, Object> map = new HashMap<String, Object>();
						// uid is put before deptid, so if Des3.encode throws, the map goes out
						// empty.
						try {
							String uid = Des3.encode(userAccount);
							map.put("uid", uid);
							map.put("deptid", depId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return map;
					}

					@Override
					public HashMap<String, Object> getLoadMoreParms() {
						return null;
					}

					@Override
					public HashMap<String, String> getHeaders() {
						return null;
					}

					@Override
					public void disMissLoadingDialog() {
						dialog.dismiss();
					}

				});
		mNetWorkTask.post();
	}
	/**
	 * Maps null or blank to an empty string; it overloads the resource lookup getString(int)
	 * rather than replacing it.
	 */
	public String getString(String str){
		return StringUtils.isBlank(str) ? "" : str;
	}

	/**
	 * This callback shows a one-button dialog built with ActivityLogin.
	 */
	@Override
	public void onCaBootTokenAfterTime() { 
		createOneButtonDialog(this, ActivityLogin.class);
	}
}
