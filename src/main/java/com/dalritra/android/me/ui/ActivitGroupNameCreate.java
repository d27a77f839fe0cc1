/*
 * Lets the user name a new group for contacts chosen beforehand and posts a create request to the
 * server. toActivity passes the contacts under "ulist", and onCreate reads them back. A tap on the
 * set-up button with a non-blank name calls createOrAddGroup. Its NetWorkTask listener supplies
 * the URL and parameters, shows a progress dialog built by onCreateDialog, and hands the decoded
 * response to parseCreateGroup. That method either opens the enterprise group screen and finishes,
 * or reports failure. The boo flag blocks repeat requests until one of the failure paths resets
 * it.
 */
package com.dalritra.android.me.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritra.android.asyncTask.BaseNetWorkTask;
import com.dalritra.android.asyncTask.NetWorkTask;
import com.dalritra.android.ca2.Des3;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.layout.MProgressDialog;
import com.dalritra.android.model.ContactsModel;
import com.dalritra.android.util.Json;
import com.dalritra.android.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivitGroupNameCreate extends BaseActivity implements View.OnClickListener {
	private EditText groupNameEditText;
	private Button setUpBtnButton;
	private ArrayList<ContactsModel> uList;
	private boolean boo = false;
	private static final String GROUPCREATE ="create";
	private TextView titleBar_menu;
	/** 新建群组的名称字符数 */
	private int length=25;

	public static void toActivity(Activity activity, ArrayList<ContactsModel> List) {
		Intent intent = new Intent(activity, ActivitGroupNameCreate.class);
		intent.putExtra("ulist", List.toString());
		// This put replaces the string stored under the same key on the line before, so onCreate
		// receives the parcelable list.
		intent.putParcelableArrayListExtra("ulist", List);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group_name);
		// uList is null if the activity was started without this extra, and getGroupUserAccount
		// would then throw when the request parameters are built.
		uList = getIntent().getParcelableArrayListExtra("ulist");
		groupNameEditText = (EditText) findViewById(R.id.groupName_editText);
		setUpBtnButton = (Button) findViewById(R.id.group_setUp);
		titleBar_menu = (TextView) findViewById(R.id.titleBar_menu);
		setUpBtnButton.setOnClickListener(this);
		titleBar_menu.setOnClickListener(this);
		/** 设置新建群组的输入框 字符长度 */
		groupNameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.group_setUp:
			String groupName = groupNameEditText.getText().toString();
			if (!StringUtils.isBlank(groupName)) {
				// boo stays true while a request is in flight, so repeated taps send only one
				// request. It is set back to false when the request fails.
				if (boo == false) {
					boo = true;
					createOrAddGroup();
				}
			} else {
				Toast.makeText(this, StringUtils.getResString(R.string.group_not_empty), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.titleBar_menu:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 创建新群
	 */
	private void createOrAddGroup() {
		NetWorkTask netWorkTask = new NetWorkTask(this, new BaseNetWorkTask.NetWorkTaskListener() {

			@Override
			public void showLoadingDialog() {
				// The id must match the case in onCreateDialog; showDialog asks onCreateDialog to
				// build the dialog for that id.
				showDialog(524289);
			}

			@Override
			public void loadSuccess(byte[] data, String loadTag, String requestTag) {
				// Decodes the bytes with the platform default charset before the Des3 step.
				String response = new String(data);
				try {
					// The response body is Des3-encoded and is decoded before parsing. Any
					// exception here skips the dismissDialog below; the catch dismisses it.
					String parserData = Des3.decode(response);
					parseCreateGroup(parserData);
					Log.i("gwy","手动建组成功");
					dismissDialog(524289);
				} catch (Exception e) {
					e.printStackTrace();
					boo = false;
					dismissDialog(524289);
					Toast.makeText(ActivitGroupNameCreate.this, R.string.failed_to_create_group, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void loadFaild(String errorInfor) {
				// Resetting the flag here lets the user tap again to retry.
				boo=false;
				Log.i("gwy","手动建组失败");
				dismissDialog(524289);
				Toast.makeText(ActivitGroupNameCreate.this, R.string.failed_to_create_group, Toast.LENGTH_SHORT).show();

			}

			@Override
			public boolean isSig() {
				return true;
			}

			@Override
			public void disMissLoadingDialog() {

			}

			@Override
			public String getUrl() {
				// Host and port come from MeContants, so every request goes to the server
				// configured there.
				String url = "http://"+MeContants.meServerIp+":"+MeContants.httpServerPort+"/MeOpen/mobile/group";
				Log.i("gwy","手动建组url="+url);
				return url;
			}

			@Override
			public HashMap<String, Object> getLoadParams() {
				HashMap<String, Object> param = new HashMap<String, Object>();
				try {
					// If encoding or any later put throws, the catch only logs, and the request is
					// still sent with whatever entries were already added.
					String uid = Des3.encode(getUltraApp().getConfig().getUserSipId(""));
					param.put("uid", uid);
					param.put("type", GROUPCREATE);
					// A create request carries a single space as gid, since no group id exists
					// yet.
					param.put("gid", " ");
					param.put("gname", groupNameEditText.getText().toString().trim());
					param.put("ulist",getGroupUserAccount());
					Log.i("gwy","手动建组uid="+uid);
					Log.i("gwy","手动建组type="+GROUPCREATE);
					Log.i("gwy","手动建组gid=");
					Log.i("gwy","手动建组gname="+groupNameEditText.getText().toString().trim());
					Log.i("gwy","手动建组ulist="+getGroupUserAccount());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return param;
			}

			@Override
			public HashMap<String, Object> getLoadMoreParms() {
				return null;
			}

			@Override
			public HashMap<String, String> getHeaders() {
				return null;
			}

		});
		netWorkTask.post();
	}

	/**
	 * 解析建组结果
	 */
	private void parseCreateGroup(String responseData) {
		Intent intent = new Intent(this, ActivityEnterPriseGroup.class);
		// An empty response does nothing, which leaves boo true, so later taps send no new
		// request.
		if (!TextUtils.isEmpty(responseData)) {
			Json json = new Json(responseData);
			String result = json.getString("result");
			json.getString("description");
			// Only "0" counts as failure; any other result value opens the group screen and closes
			// this one.
			if (result.equals("0")) {
				boo = false;
				Toast.makeText(this, R.string.failed_to_create_group, Toast.LENGTH_SHORT).show();
			} else {
				startActivityForResult(intent, 1);
				finish();
			}
		}

	}

	/**
	 * Joins the account names with commas and no trailing comma; for example, accounts a, b, c
	 * give "a,b,c", and an empty list gives "".
	 */
	private String getGroupUserAccount() {
		StringBuilder sbAccount = new StringBuilder();
		for (int i = 0; i < uList.size(); i++) {
			if (i == uList.size() - 1) {
				sbAccount.append(uList.get(i).getUserAccount());
			} else {
				sbAccount.append(uList.get(i).getUserAccount() + ",");
			}
		}
		return sbAccount.toString();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Only the id used by the network listener produces a dialog; any other id returns null.
		case 524289:
			dialog = new MProgressDialog(this, false,null);
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	public void onCaBootTokenAfterTime() {
		
	}
}
