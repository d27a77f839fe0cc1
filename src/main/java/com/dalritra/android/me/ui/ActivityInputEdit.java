/*
 * A single-field text editor whose OK button follows one of two paths, chosen by the "flag" extra.
 * If flag equals the server-IP button id, the text is checked and saved as the server address, the
 * contacts service is loaded and the text is returned. Any other flag treats the text as a
 * personal signature. It is posted to the server's editNote endpoint, and only a "success" state
 * stores it in the contacts details and returns it. Results carry the flag and text with
 * RESULT_OK. Back only finishes.
 */
package com.dalritra.android.me.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritra.android.asyncTask.BaseNetWorkTask;
import com.dalritra.android.asyncTask.NetWorkTask;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.provider.ContactsDetailsColumnModel;
import com.dalritra.android.me.provider.MeContactsUri;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.service.ContactsService;
import com.dalritra.android.util.StringUtils;

import dalrevo.tools.Tools;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInputEdit extends Activity {

	private EditText et_input;
	/**
	 * Values above 1 make the field multi-line with that many lines. Anything else keeps it
	 * single-line.
	 */
	private int row = 1;
	private Button button;
	private String textString;
	/**
	 * Echoed back in the result, and compared with R.id.btn_serverIp to pick the save path.
	 */
	private int flag = -1;
	/**
	 * -1, or any value of 0 or less, means no length limit.
	 */
	private int length = -1;
	private String title;
	/**
	 * The starting text, compared with the entered text to detect an unchanged edit.
	 */
	private String text;
	private TextView tv;
	private String inputType;
	private String userName;
	/**
	 * Sent as the "account" request parameter, and used as the userAccount match when the note row
	 * is updated.
	 */
	private String UserSipId;
	public static final int INSERT_NOTE_TOKEN=1;
	// 输入的内容类型
	public static final String INPUT_TYPE_NUMBER = "number";
	public static final String INPUT_TYPE_PHONENUMBER = "phone";
	public static final String INPUT_TYPE_EMAIL = "email";
	
	/** 请求编辑 **/
	public static final int ACTIVITY_INPUT_EDIT = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_edit);
		et_input = (EditText) findViewById(R.id.et_input);
		button = (Button) findViewById(R.id.btn_ok);
		tv = (TextView) findViewById(R.id.titleBar_title);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.hide_softkey(ActivityInputEdit.this, et_input);
				// Read once per click into a field, which the network callbacks and setUserNode
				// later read.
				textString = et_input.getText().toString();
				DebugUtil.e("onEditClick "+textString);
				if(flag == R.id.btn_serverIp){
					onEditClick();
				}else{
					onPersonalizedSignature();
				}
			}
		});
		title = getIntent().getStringExtra("title");
		text = getIntent().getStringExtra("text");
		row = getIntent().getIntExtra("row", 1);
		flag = getIntent().getIntExtra("flag", -1);
		length = getIntent().getIntExtra("length", -1);
		inputType = getIntent().getStringExtra("inputType");
		UserSipId = getIntent().getStringExtra("UserSipId");
		if (row > 1) {
			et_input.setSingleLine(false);
			et_input.setLines(row);
		} else {
			et_input.setSingleLine(true);
		}
		if (length > 0) {
			InputFilter[] filters = { new InputFilter.LengthFilter(length) };
			et_input.setFilters(filters);
		}
		if (!StringUtils.isBlank(title)) {
			tv.setText(title.trim());
		}
		if (!StringUtils.isBlank(text)) {
			et_input.setText(text);
			// With a limit, setText passes the text through the LengthFilter, so a longer text is
			// cut. Placing the cursor at its full length would then exceed the field's content.
			if (length < 0 || text.length() <= length) {
				et_input.setSelection(text.length());
			}
		}
		if (!StringUtils.isBlank(inputType)) {
			setInputType(inputType);
		}
	}
	/**设置输入类型**/
	private void setInputType(String inputType){
		// An unrecognised inputType leaves the field's input type unchanged.
		if(inputType.equals(INPUT_TYPE_PHONENUMBER)){
			et_input.setInputType(InputType.TYPE_CLASS_PHONE);
		}else if(inputType.equals(INPUT_TYPE_EMAIL)){
			et_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}else if(inputType.equals(INPUT_TYPE_NUMBER)){
			et_input.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}
	/** 个性签名**/
	protected void onPersonalizedSignature(){
		// Only the exact empty string is rejected here. Whitespace-only text goes on to the
		// request.
		if ("".equals(textString)) {
			Toast.makeText(this,
					StringUtils.getResString(R.string.signature_not_empty),
					Toast.LENGTH_SHORT).show();
		} 
			else {
			// Unchanged text skips the request, calls finish and falls through to the result code
			// below.
			if (textString.equals(text)) {
				finish();
			}else {
				// The request is asynchronous. Returning here leaves the result to setUserNode,
				// which sets it only after the server confirms.
				getHttpReturnValuse();
				return;
				
				
			}
			
			Intent data = new Intent();
			data.putExtra("flag",flag);
			data.putExtra("text", textString);
			this.setResult(RESULT_OK, data);
			finish();
		}
	}
	//解析Json
	private void setUserNode(String dataString) {
		// A null state, from unparsable JSON or a missing "state" key, takes the failure branch
		// just like any other non-"success" value.
		String returnJson = returnJson(dataString);
		if ("success".equals(returnJson)) {
			Toast.makeText(this,R.string.sig_success,Toast.LENGTH_SHORT).show();
			ContentValues updateValues = new ContentValues();
			Uri uri = MeContactsUri.UPDATA_CONTACTS_DETAILS_URI;
			// Stored URL-encoded twice, the same form that getLoadParams sends as "note".
			updateValues.put(ContactsDetailsColumnModel.note, URLEncoder.encode(URLEncoder.encode(textString)));

			String where = ContactsDetailsColumnModel.userAccount + " =?";
			String[] selectionArgs = { UserSipId };  
			int update = getContentResolver().update(uri, updateValues, where, selectionArgs);
			// A storage failure only shows a toast. The result is still returned, because the
			// server already accepted the note.
			if (update < 0) {
			
				Toast.makeText(this,R.string.sig_storage_failure,Toast.LENGTH_SHORT).show();
			}
			Intent data = new Intent();
			data.putExtra("flag",flag);
			data.putExtra("text", textString);
			this.setResult(RESULT_OK, data);
			finish();
			
		}else{
			Toast.makeText(this,R.string.sig_failure,Toast.LENGTH_SHORT).show();
		}
	}
	private void getHttpReturnValuse() {
		NetWorkTask task = new NetWorkTask(this ,  new BaseNetWorkTask.NetWorkTaskListener() {

			@Override
			public void showLoadingDialog() {

			}

			@Override
			public void loadSuccess(byte[] data, String loadTag,
					String requestTag) {
				
				String dataString = new String(data);
				//解析JSon
				setUserNode(dataString);
				
			}

			@Override
			public void loadFaild(String errorInfor) {
				Log.e("AAAAA", "errorInfor = "+errorInfor);
				Toast.makeText(ActivityInputEdit.this,R.string.sig_failure,Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean isSig() {
				return false;
			}

			@Override
			public String getUrl() {
				String getTokenUrl = "http://" +
						MeContants.meServerIp +
						":" +
						MeContants.caServerPort +
						"/OpenCA/editNote";
				return getTokenUrl;
			}

			@Override
			public HashMap<String, Object> getLoadParams() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				try {
					// Encoded twice with the default-charset encoder. For example, "a b" becomes
					// "a+b" and then "a%2Bb".
					String strUTF8 = URLEncoder.encode(textString);
					String decode =URLEncoder.encode(strUTF8);
					map.put("account",UserSipId);
					map.put("note",decode);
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

			}
		});
		task.post();
	}
	protected void onEditClick() {
		// Unchanged text also calls finish and then falls through, so the address is saved and the
		// service loaded again.
		if ("".equals(textString)) {
			Toast.makeText(this,
					StringUtils.getResString(R.string.ip_not_null),
					Toast.LENGTH_SHORT).show();
		} 
		else {
			if (textString.equals(text)) {
				finish();
			} 
			else {
				if (!StringUtils.isBlank(inputType) && inputType.equals(INPUT_TYPE_EMAIL)) {
					if (!textString.matches(".+@.+\\.[a-z]+")|| textString.length()<=0) {
						Toast.makeText(ActivityInputEdit.this,R.string.real_email_notify,Toast.LENGTH_SHORT).show();
						return;
					}
				}

			}
			// Runs for every non-empty text that passes the email check, then returns the text to
			// the caller.
			MeContants.setServerAddress(textString);

			// 调用接口，初始化了一个连接

			ContactsService.loadService(this, 2);
			Intent data = new Intent();
			data.putExtra("flag", flag);
			data.putExtra("text", textString);
			this.setResult(RESULT_OK, data);
			finish();

		}
	}

	// 返回按钮
	public void onBackClick(View v) {
		this.finish();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}
	/**
	 * 解析Json
	 * @param json
	 * @return
	 */
	public String returnJson(String json){
		// Returns null instead of throwing when the JSON is invalid or has no "state".
		String state =null;
		try {
			JSONObject jsonobject = new JSONObject(json);
			state = jsonobject.getString("state");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return state;		
	}

}
