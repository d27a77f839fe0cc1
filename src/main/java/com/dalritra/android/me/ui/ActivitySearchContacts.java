/*
 * Searches contacts stored in a local content provider as the user types, and can search a remote
 * server when the footer hint is tapped. Each text change posts a query 500 ms later; contact
 * matches on account, pinyin, jianpin or name come first, and department-name matches are merged
 * in after them or used alone when there are none. The remote path sends the Des3-encoded user id,
 * decodes the reply, looks up each department name locally and fills the same adapter. Tapping a
 * row either returns name and account to a caller that passed the "meeting" flag or opens the
 * employee detail screen.
 */
package com.dalritra.android.me.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalritra.android.asyncTask.BaseNetWorkTask;
import com.dalritra.android.asyncTask.NetWorkTask;
import com.dalritra.android.ca2.Des3;
import com.dalritra.android.client.util.ContactsColumnUtils;
import com.dalritra.android.me.Config;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.bean.SearchContactsModel;
import com.dalritra.android.me.provider.ContactsColumnModel;
import com.dalritra.android.me.provider.DepartmentColumnModel;
import com.dalritra.android.me.provider.MeContactsUri;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.Json;
import com.dalritra.android.util.MeContactsUtils;
import com.dalritra.android.util.StringUtils;

import dalrevo.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class ActivitySearchContacts extends BaseActivity implements View.OnClickListener , AdapterView.OnItemClickListener{

	private ListView contactsList;
	private EditText et_search_keyword;
	/**
	 * Latest trimmed, lower-cased input; the delayed runnables read it when they run rather than
	 * when they are posted, so each one searches the newest text.
	 */
	private String searchKey = null;
	private Button btn_clear_text;
	private SearchAdapter mAdapter;
	private ProgressDialog dialog;
	
	/**
	 * Result code used whenever the screen is left without a pick, distinct from RESULT_OK, which
	 * marks a contact chosen for a meeting.
	 */
	public static final int RESULT_CODE = 2;
	private Config mConfig;
	
	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_addrbook_search);
		// Runs before initProperty so the footer, if any, is added before setAdapter, an order
		// older ListView versions require.
		findViewById();
		initProperty();
		setListener();
	}
	
	void findViewById(){
		et_search_keyword = (EditText) findViewById(R.id.et_search_keyword);
		et_search_keyword.addTextChangedListener(new InputWatcher());
		btn_clear_text = (Button) findViewById(R.id.btn_clear_text);
		contactsList = (ListView) findViewById(R.id.contactsList);
		mConfig = new Config(this);
		String countStr = mConfig.getContactsCount();
		// With no stored count the default 5000 applies, and only a count strictly above 5000 adds
		// the cloud-search footer; for example "6000" adds it, while "5000" or null does not.
		int count = 5000;
		if(countStr!=null){
			count = Integer.valueOf(countStr);
		}
		if(count>5000){
			initFooter();
		}
	}
	
	/**
	 * Builds a 35 dp row holding the cloud-search hint and adds it to the list as a footer;
	 * tapping it runs onClickHint.
	 */
	void initFooter(){
		AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, Tools.dip2px(this, 35.0F));
		View headerView = LayoutInflater.from(this).inflate(R.layout.header_contacts_updata_hint, null);
		headerView.setLayoutParams(headerParams);
		headerView.setVisibility(View.VISIBLE);
		TextView hintTextView = (TextView) headerView
				.findViewById(R.id.hintTextView);
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickHint();
			}
		});
		hintTextView.setText(StringUtils.getResString(R.string.get_data_cloud));
		contactsList.addFooterView(headerView);
	}
	
	void initProperty(){
		mAdapter = new SearchAdapter();
		dialog = new ProgressDialog(this);
		dialog.setMessage(StringUtils.getResString(R.string.under_load));
		contactsList.setAdapter(mAdapter);
	}
	
	void setListener(){
		btn_clear_text.setOnClickListener(this);
		contactsList.setOnItemClickListener(this);
	}
	
	/**
	 * Hides the keyboard first, then leaves with RESULT_CODE, the same result as the hardware back
	 * key.
	 */
	public void onBack(View v){
		hideKeyboard();
		setActivityResultBack();
	}
	
	void onClickHint(){
		// Uses the field's trimmed text as typed, not the lower-cased searchKey; blank input only
		// shows a toast asking for a keyword.
		String keyword = et_search_keyword.getText().toString().trim();
		if(StringUtils.isBlank(keyword)){
			Toast.makeText(this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
		}else{
			hideKeyboard();
			getEmployeInforFromNetWork(keyword);
		}
	}
	
	void setActivityResultBack(){
		Intent intent = new Intent();
		setResult(RESULT_CODE, intent);
		finish();
	}
	
	/**
	 * Probes the department table first: if it has rows, contacts are joined to departments and
	 * the flag is true, otherwise only the contacts table is queried. For "li" the joined
	 * selection is meContactsTable.minimumDepartmentId = meDepartmentTable.departmentId and
	 * (userAccount like '%li%' or pinyin ... or userName like '%li%').
	 */
	ArrayList<SearchContactsModel> startSearch(String keyword) {
		ArrayList<SearchContactsModel> list;
		ContactsColumnUtils columnUtils = new ContactsColumnUtils();
		Uri uri = null;
		String selection = null;
		Cursor cursor0 = MeContactsUtils.queryAllDep(this);
		boolean isMultistage = false;
		if(cursor0!=null&&cursor0.getCount()>0){
			isMultistage = true;
			uri = MeContactsUri.QUERY_TABLES_URI;
			// The keyword sits inside quoted LIKE patterns, which is why the caller strips single
			// quotes before calling.
			selection = "meContactsTable" + "."+ ContactsColumnModel.minimumDepartmentId + " = "+ "meDepartmentTable" + "."+ DepartmentColumnModel.departmentId+ " and ("+ 
		ContactsColumnModel.userAccount + " like"	+ " '%" + keyword	+ "%'  or "+ 
		ContactsColumnModel.pinyin + " like"	+ " '%" + keyword+ "%'  or "+ 
		ContactsColumnModel.userNameJianPin + " like"	+ " '%" + keyword	+  "%'  or "+ 
		ContactsColumnModel.userName+ " like"+ " '%" + keyword+ "%'  )";
			
			
		}else{
			isMultistage = false;
			uri = MeContactsUri.QUERY_CONTACTS_URI;
			selection = ContactsColumnModel.userAccount + " like"
					+ " '%" + keyword         
					+ "%'  or ";
			selection += ContactsColumnModel.pinyin + " like"
					+ " '%" + keyword
					+ "%'  or ";
			selection += ContactsColumnModel.userNameJianPin + " like"
					+ " '%" + keyword
					+ "%'  or ";
			selection += ContactsColumnModel.userName
					+ " like" + " '%" + keyword+ "%'";
			
		}
		// The probe cursor is only used for its row count, so it is closed before the main query
		// opens.
		if(cursor0!=null){
			cursor0.close();
		}
		Cursor cursor = getContentResolver().query(uri, null, selection, null,
				null);
		cursor.getColumnCount();

		// The same flag that chose the URI is passed on, so the parser is told whether the joined
		// query produced this cursor.
		list = columnUtils.selectContactsColumnList(cursor,isMultistage);
		return list;
	}
	/**
	 * Matches department names by prefix only ('keyword%'), unlike the substring match on
	 * contacts, and always uses the joined URI, hence the fixed true flag.
	 */
	public ArrayList<SearchContactsModel> startDepartmentColumnModel(String keyword) {

		ArrayList<SearchContactsModel> list;
				
		Uri uri = MeContactsUri.QUERY_TABLES_URI;
		String	selection = "meContactsTable" + "."+ ContactsColumnModel.minimumDepartmentId + " = "+ "meDepartmentTable" + "."+ DepartmentColumnModel.departmentId+ " and ("+ 
		DepartmentColumnModel.departmentName + " like"	+ " '" + keyword	+ "%' )";
			
		Cursor cursor = getContentResolver().query(uri, null, selection, null,
				null);

		list = new ContactsColumnUtils().selectContactsColumnList(cursor,true);
		return list;
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_CODE and consumes the event; other keys go to the default
		// handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			setActivityResultBack();
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
		
	}
	
	@Override
	public void onClick(View view) {
		if (view == btn_clear_text) {
			// Clearing the text fires onTextChanged with an empty key, which hides this button and
			// schedules a search for the empty string.
			et_search_keyword.setText("");
		}
	}
	
	public class InputWatcher implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			searchKey = s.toString().trim().toLowerCase(Locale.getDefault());
			if (searchKey != null && searchKey.length() > 0) {
				btn_clear_text.setVisibility(View.VISIBLE);
			} else {
					btn_clear_text.setVisibility(View.GONE);
			}
			// A new Handler on the current thread runs each search after 500 ms; earlier posts are
			// not removed, so typing three characters runs three searches.
			new Handler().postDelayed(new Runnable() {
	
				@Override
				public void run() {
					String strKey = searchKey;
					// Removes single quotes because the key is pasted inside quoted SQL patterns;
					// "o'neil" becomes "oneil".
					strKey =strKey.replaceAll("'", "");
					ArrayList<SearchContactsModel> list = startSearch(strKey);
					// With an empty key the contact patterns become '%%', which matches every
					// contact, so the full list is shown.
					if(list!=null&&list.size()>0){
						appendMissing(list, startDepartmentColumnModel(strKey));
					}else{
						list = startDepartmentColumnModel(strKey);
					}
					parseCursor(list);
				}
			}, 500);
			
	
		}
	
		@Override
		public void afterTextChanged(Editable s) {
		}
		
	}
	
	/**
	 * Appends only entries whose account plus department id pair is not already present, keeping
	 * the original order; HashSet.add returns false for a pair already seen. An account in a
	 * second department is still added, because the department id differs.
	 */
	private void appendMissing(ArrayList<SearchContactsModel> list, ArrayList<SearchContactsModel> extra){
		HashSet<String> keys = new HashSet<String>();
		for (SearchContactsModel m : list) {
			keys.add(m.getUserAccount() + "\n" + m.getDepartmentId());
		}
		for (SearchContactsModel m : extra) {
			if (keys.add(m.getUserAccount() + "\n" + m.getDepartmentId())) {
				list.add(m);
			}
		}
	}

	/**
	 * Makes the list visible and replaces the adapter's rows with the given list.
	 */
	public void parseCursor(ArrayList<SearchContactsModel> contactsText){
		contactsList.setVisibility(View.VISIBLE);
		mAdapter.reSetData(contactsText);
	}

	/**
	 * Holds its own list; reSetData copies rows into it, and a null argument leaves the current
	 * rows unchanged.
	 */
	public class SearchAdapter extends BaseAdapter{
		private ArrayList<SearchContactsModel> mDataList;
		
		public SearchAdapter(){
			// The field is always null inside the constructor, so a fresh empty list is always
			// created.
			if(mDataList==null){
				mDataList = new ArrayList<SearchContactsModel>();
			}
		}
		
		public void reSetData(ArrayList<SearchContactsModel> list){
			if(list!=null&&mDataList!=null){
				mDataList.clear();
				mDataList.addAll(list);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Returns the live backing list; onItemClick indexes it by the clicked position.
		 */
		public ArrayList<SearchContactsModel> getDataSource(){
			return mDataList;
		}
		
		@Override
		public int getCount() {
			return mDataList!=null?mDataList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return mDataList!=null?mDataList.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchContactsModel item = (SearchContactsModel) getItem(position);
			SearchContactsHolder holder;
			// Inflates a row and caches its views in a holder only when no recycled view is
			// supplied; recycled rows reuse the cached holder.
			if(convertView==null){
				holder = new SearchContactsHolder();
				convertView = LayoutInflater.from(ActivitySearchContacts.this).inflate(R.layout.list_emp_search, parent, false);
				holder.header = (ImageView) convertView.findViewById(R.id.icon);
				holder.userName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.departmentName = (TextView) convertView.findViewById(R.id.tv_msg);
				convertView.setTag(holder);
			}else{
				holder = (SearchContactsHolder) convertView.getTag();
			}
			holder.userName.setText(item.getUserName());
			holder.departmentName.setText(item.getDepartmentName());
			
			// The avatar URL comes from the account, and the same placeholder image shows while
			// loading, for an empty URL or on failure.
			String headUrl = mConfig.getLargeHeaderUrl(item.getUserAccount());
			DisplayImageOptions headOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.touxing)
					.showImageForEmptyUri(R.drawable.touxing)
					.showImageOnFail(R.drawable.touxing).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).build();
			ImageLoader.getInstance()
					.displayImage(headUrl, holder.header, headOptions);
			return convertView;
		}
		
	}

	private class SearchContactsHolder{
		private ImageView header;
		private TextView userName;
		private TextView departmentName;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String useraccount = mAdapter.getDataSource().get(position).getUserAccount();
		String departmentId = mAdapter.getDataSource().get(position).getDepartmentId();
		Intent intent = getIntent();
		// Only a launching intent whose "flags" extra is "meeting" receives the pick back;
		// toActivity sets no extras, so its callers get the detail screen instead.
		if(intent!= null && "meeting".equals(intent.getStringExtra("flags"))){
			String username = mAdapter.getDataSource().get(position).getUserName();
			Intent data = new Intent();
			data.putExtra("username", username);
			data.putExtra("useraccount", useraccount);
			setResult(RESULT_OK, data);
			finish();
		}else{
			ActivityEmployeeDetail.toActivity(this, useraccount,departmentId);
		}
		
	}
	
	/**
	 * Posts to the searchuser endpoint with uid set to the encoded account and key set to the
	 * keyword as typed. The listener callbacks show and dismiss the progress dialog around the
	 * request, and a successful body is decoded from Des3 and passed on. Decoding exceptions are
	 * printed and no list update happens.
	 */
	void getEmployeInforFromNetWork(final String keyword){
		NetWorkTask netWorkTask = new NetWorkTask(this, new BaseNetWorkTask.NetWorkTaskListener(){
			

			@Override
			public void showLoadingDialog() {
				dialog.show();
			}
			@Override
			public void disMissLoadingDialog() {
				dialog.dismiss();
			}
			@Override
			public void loadSuccess(byte[] data, String key, String params) {
				String des3Str = new String(data);
				try {
					String decodeStr = Des3.decode(des3Str);
					onRequestEmployComplete(decodeStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void loadFaild(String errorCode) {

			}
			
			@Override
			public HashMap<String, Object> getLoadParams() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("uid", getDesAccount());
				map.put("key", keyword);
				return map;
			}
			
			@Override
			public boolean isSig() {
				return true;
			}
			
			@Override
			public HashMap<String, String> getHeaders() {
				return null;
			}
			
			@Override
			public HashMap<String, Object> getLoadMoreParms() {
				return null;
			}
			
			@Override
			public String getUrl() {
				return getHost()+"/mobile/searchuser";
			}
		});
		netWorkTask.post();
	}
	
	String getHost(){
		return "http://" + MeContants.meServerIp + ":" + MeContants.httpServerPort
				+ "/MeOpen";
	}
	
	/**
	 * Reads the SIP id with an empty default and Des3-encodes it; if encoding throws, null is
	 * returned and sent as uid.
	 */
	String getDesAccount(){
		Config config = new Config(this);
		String userAccount = config.getUserSipId("");
		String des3Str = null;
		try {
			des3Str = Des3.encode(userAccount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return des3Str;
	}
	
	public void onRequestEmployComplete(String religionResult){
		// Empty replies and any result other than "1" end quietly; a success with an empty or
		// missing user array shows the no-more-data toast.
		if (StringUtils.isEmpty(religionResult)) {
			return;
		}
		Json religionJson = new Json(religionResult);
		String result = religionJson.getString("result");
		if (!result.equals("1")) {
			return;
		}
		Json[] jsonArray = religionJson.getJsonArray("user");
		if(jsonArray!=null&&jsonArray.length>0){
			parseJsonArr(jsonArray);
		}else{
			Toast.makeText(this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds one model per server row, with the department name resolved by a separate local
	 * provider query for each row. The adapter is then fully replaced, so earlier local matches
	 * are not kept.
	 */
	public void parseJsonArr(Json[] jsonArr ){
		ArrayList<SearchContactsModel> list = new ArrayList<SearchContactsModel>();
		for (int i = 0 ; i< jsonArr.length ; i++ ){
			Json json = jsonArr[i];
			String userAccount =json.getString("account");
			String userName =json.getString("username");
			String departmentId =json.getString("deptid");
			String departmentName = getDepartmentName(departmentId);
			SearchContactsModel model = new SearchContactsModel(userAccount,userName,departmentName);
			model.setDepartmentId(departmentId);
			list.add(model);
		}
		contactsList.setVisibility(View.VISIBLE);
		mAdapter.reSetData(list);
	}
	
	/**
	 * Uses a bound argument for the department id; if several rows match, the loop keeps the last
	 * name, and no rows or a null cursor give null.
	 */
	public String getDepartmentName(String departmentId){
		Uri uri = MeContactsUri.QUERY_DEPARTMEMT_URI;
		String selection = DepartmentColumnModel.departmentId + " = ?";
		String[] selectionArgs = {departmentId};
		Cursor cursor = getContentResolver().query(uri, null, selection, selectionArgs, null);
		if(cursor!=null&&cursor.getCount()>0){
			String depName = null;
			while(cursor.moveToNext()){
				depName = cursor.getString(cursor.getColumnIndex(DepartmentColumnModel.departmentName));
			}
			cursor.close();
			return depName;
		}
		if(cursor!=null){
			cursor.close();
		}
		return null;
	}

	/**
	 * 跳转到查询页面
	 */
	public static void toActivity(Activity context,int requestCode){
		// Starts for a result under the caller's request code; back returns RESULT_CODE, and a
		// meeting pick returns RESULT_OK.
		Intent intent = new Intent(context, ActivitySearchContacts.class);
		context.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCaBootTokenAfterTime() {
		// Passes ActivityLogin as the target to the base class's one-button dialog helper.
		createOneButtonDialog(this, ActivityLogin.class); 
	}

}
