/*
 * Lists the chat groups of the signed-in user, fetched from the server on create and again in
 * onUltraResume. The reply, after Des3.decode, is parsed into GroupBean entries for the adapter
 * and also refills the group map held by RongCloudAssortMessageManager with id-to-name pairs. The
 * empty view shows progress until a reply arrives, then shows the empty label or hides. Tapping a
 * row opens the group conversation, and the add button opens the address-book selector.
 */
package com.dalritra.android.me.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dalritra.android.asyncTask.BaseNetWorkTask;
import com.dalritra.android.asyncTask.NetWorkTask;
import com.dalritra.android.ca2.Des3;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.im.GroupBean;
import com.dalritra.android.me.im.RongCloudAssortMessageManager;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.GroupAdapter;
import com.dalritra.android.util.Json;
import com.dalritra.android.widget.ListEmptyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityEnterPriseGroup extends BaseActivity implements
		View.OnClickListener, android.widget.AdapterView.OnItemClickListener {
	private ImageButton titleBar_add, titleBar_back;
	private ListEmptyView listview_empty;
	private ListView	 contactsList;
	private NetWorkTask mNetWorkTask;
	private GroupAdapter adapter;
	private String targetId;
	/**
	 * Replaced rather than edited on each successful parse, so the adapter must be handed the new
	 * list through reSetDataSource.
	 */
	private ArrayList<GroupBean> valuesList = new ArrayList<GroupBean>();	  
	/**
	 * Map obtained from the IM manager; parseGroupList clears it and puts gid to gname.
	 */
	private Map<String, String> groups;
	private GroupBean mGroupBean;
	public static void toActivity(Activity activity) {
		Intent intent = new Intent(activity, ActivityEnterPriseGroup.class);
		activity.startActivity(intent);
	}

	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_group);
		groups = RongCloudAssortMessageManager.getInstance(getUltraApp()).getGroups();
		findViewById();
		syncGroup();
	}

	@Override
	protected void onUltraResume() {
		super.onUltraResume();
		syncGroup();
	}

	private void findViewById() {
		titleBar_add = (ImageButton) findViewById(R.id.titleBar_add);
		titleBar_back =  (ImageButton) findViewById(R.id.titleBar_back);
		listview_empty = (ListEmptyView) findViewById(R.id.listview_empty);
		listview_empty.setEmptyText(R.string.group_empty_label);
		listview_empty.setEmptyImage(R.drawable.pageicon_empty);
		contactsList = (ListView)findViewById(R.id.contactsList);
		// Progress shows until a reply; isShow or the error paths replace it.
		listview_empty.showProgress();
		titleBar_add.setOnClickListener(this);
		titleBar_back.setOnClickListener(this);
		contactsList.setOnItemClickListener(this);
		// One task is reused for every sync; syncGroup sets a fresh listener before each post.
		mNetWorkTask = new NetWorkTask(this);
		adapter = new GroupAdapter(this, valuesList);
		contactsList.setAdapter(adapter);
	}
 
	/**
	 * No groups shows the empty label; otherwise the empty view is hidden.
	 */
	public void isShow() {
		if (valuesList.size() == 0) {
			listview_empty.showEmpty();
		} else {
			 listview_empty.hide();
		}
	}
 

	@Override
	public void onCaBootTokenAfterTime() {
	    createOneButtonDialog(this, ActivityLogin.class);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBar_back:
			this.finish();
			break;
		case R.id.titleBar_add:
			  Intent intent = new Intent(this,ActivityAddrbookSeletor.class);
			  intent.putExtra("flag", 1); //标示群组创建
			  startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	public void syncGroup(){ 
		mNetWorkTask.setOnNetWorkTaskListener(new BaseNetWorkTask.NetWorkTaskListener() {
			@Override
			public void showLoadingDialog() {

			}

			@Override
			public void loadSuccess(byte[] bytes, String tag,  String requestTag) {
				String response = new String(bytes);
				String params;
				try {
					params = Des3.decode(response);
					parseGroupList(params);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ActivityEnterPriseGroup.this, R.string.fail_groupList, Toast.LENGTH_SHORT).show();
					// On failure the empty view is hidden entirely, so neither the progress nor
					// the empty label remains.
					listview_empty.setVisibility(View.GONE);
				}
				
			}

			@Override
			public void loadFaild(String message) {
				Toast.makeText(ActivityEnterPriseGroup.this, R.string.fail_groupList, Toast.LENGTH_SHORT).show();
				 listview_empty.setVisibility(View.GONE);
			}

			@Override
			public boolean isSig() {
				return true;
			}

			@Override
			public String getUrl() {
				String url = "http://" + MeContants.meServerIp + ":"
						+ MeContants.httpServerPort + "/MeOpen/mobile/getGroupList";
				return url;
			}

			@Override
			public HashMap<String, Object> getLoadParams() {
				HashMap<String, Object> map = new HashMap<String, Object>();		
				try {
					// The sip id from the config is run through Des3.encode; if that throws, the
					// request goes out without uid.
					String uid = Des3.encode(getUltraApp().getConfig().getUserSipId(""));
					map.put("uid", uid);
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
		mNetWorkTask.post();
	}

	private void parseGroupList(String params) {
		if(!TextUtils.isEmpty(params)){
			Json json = new Json(params);
			String flag = json.getString("result");
			// A result of "0" only changes the empty label; the list and the group map keep their
			// previous contents.
			if(flag.equals("0")){
				listview_empty.setEmptyText(R.string.group_list_null);
			}else{
				// Any other result clears the map before refilling it, so groups missing from the
				// reply are dropped from it.
				groups.clear();
				ContentValues values = new ContentValues();
				Json[] grouplist = json.getJsonArray("glist");
				valuesList = new ArrayList<GroupBean>();
				valuesList.clear();
				for (int i = 0; i < grouplist.length; i++) {
					Json list = grouplist[i];
					String gid = list.getString("gid");
					String gname = list.getString("gname");
					String count = list.getString("count");
					mGroupBean= new GroupBean(gid,gname,count);
					valuesList.add(mGroupBean);
					groups.put(gid, gname);
				}
			}
		}
		// Reached even when params is empty or the result is "0", so the adapter and empty view
		// are refreshed from valuesList after every parse.
		adapter.reSetDataSource(valuesList);
		isShow();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows map to the list from its end: position p takes element size-1-p, so with three
		// groups the top row opens the third one parsed.
		String gid=valuesList.get(valuesList.size()-1-position).getGid() ;
		String gname=valuesList.get(valuesList.size()-1-position).getGname() ;
		Intent mIntent=new Intent(this,ActivityActionBarFragment3.class);
		mIntent.putExtra("gid", gid);		 		
		mIntent.putExtra("gname", gname);
		startActivity(mIntent);		
	}
 
}
