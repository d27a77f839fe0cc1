/*
 * Lets the user pick contacts from the local contacts provider and hands the picks on to group
 * creation, a group-add request or a meeting screen, depending on the "flag" and "type" extras. An
 * asynchronous query feeds onQueryComplete and then parseContactsCursor, which sorts the rows by
 * first pinyin letter and hands them to loadItemsFromJni. That method fills the shown list, builds
 * the letter index and preselects accounts passed in the intent. Picks are held in three parallel
 * structures that must stay in the same order and size: selectedList, selectedMap keyed by
 * account, and the chip views in bottomLinearLayout. For flag 2 the OK button posts the chosen
 * accounts to the group service, and the reply decides which screen follows.
 */
package com.dalritra.android.me.ui;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalritra.android.asyncTask.BaseNetWorkTask;
import com.dalritra.android.asyncTask.NetWorkTask;
import com.dalritra.android.ca2.Des3;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.Config;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.provider.ContactsColumnModel;
import com.dalritra.android.me.provider.DBAsyncHandler;
import com.dalritra.android.me.provider.MeContactsUri;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.EmployeeSelectorAdapter;
import com.dalritra.android.me.ui.layout.MProgressDialog;
import com.dalritra.android.model.ContactsModel;
import com.dalritra.android.util.Json;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.widget.BladeView;
import com.dalritra.android.widget.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityAddrbookSeletor extends BaseActivity implements
		AdapterView.OnItemClickListener, TextWatcher, DBAsyncHandler.DBAsyncHandlerListener{
	private static final String TAG = "ActivityAddrbookSeletor";
	/**
	 * Section test used by initListViewAndLetter; a first character outside this class is grouped
	 * under "#".
	 */
	private static final String FORMAT ="^[a-z,A-Z].*$";
	private static final String GROUPADD = "add";
	private ContactsModel contactsModel ;
	/**
	 * 联系人列表
	 */
	private List<ContactsModel> items = new ArrayList<ContactsModel>();
	/**
	 * 选择列表
	 */
	private ArrayList<ContactsModel> selectedList = new ArrayList<ContactsModel>();
	/**
	 * 已选中人员的map，用于判断人员是否在列表中
	 */
	private HashMap<String, ContactsModel> selectedMap = new HashMap<String, ContactsModel>();
	/**
	 * Accounts shown but never selectable; for flag 2 it is replaced by the caller's "removedList"
	 * extra, and loadItemsFromJni adds the "excludeNumbers" entries to it.
	 */
	private ArrayList<String> removedList = new ArrayList<String>();
	
	/**
	 * The list the adapter actually shows; it is cleared and refilled in place, never reassigned,
	 * because the adapter keeps this same object.
	 */
	private List<ContactsModel> searchedList = new ArrayList<ContactsModel>();
	private HorizontalScrollView bottom_scrollview;
	private LinearLayout bottomLinearLayout;
	private LinearLayout clear_iv;
	private ProgressBar loading;
	/**
	 * Mode from the intent: 1 builds a new group, 2 adds to an existing group, and any other value
	 * picks meeting invitees, capped at 20.
	 */
	private int flag;
	private ImageButton btnOk;
	private BladeView mLetter; //字母列表控件 
	private List<String> mSections = new ArrayList<String>(); //存放存在的汉语拼音首字母 
	private List<Integer> mPositions = new ArrayList<Integer>(); //存放存在的汉语拼音首字母对应的位置 
	private Map<String, List<String>> mMap = new HashMap<String, List<String>>(); //存放首字母和对应的人员的map
	private Map<String, Integer> mIndexer = new HashMap<String, Integer>();  //存放首字母及对应的位置
	private ImageLoader loader;
	private ListView listView;
	private TextView searchButton;
	private EmployeeSelectorAdapter adapter;
	/**
	 * Latest trimmed, lowercased search text, read by textChangeRunnable on the worker thread.
	 */
	private String searchTextCache = null;

	private ArrayList<ContactsModel> contactsDataSource;
	private DBAsyncHandler mDbAsyncHandler;
	/**
	 * 跟建群相关的变量
	 */
	private Config mConfig;
	private String gid;
	private String creator;
	/**
	 * Set while a group-add request is in flight so repeated OK taps send only one; the failure
	 * callbacks reset it.
	 */
	private boolean boo = false;
	/**
	 * Rebuilds the filtered list and letter index off the UI thread, then swaps the result into
	 * searchedList on the UI thread so the adapter never sees a half-filled list.
	 */
	Runnable textChangeRunnable = new Runnable() {
		@Override
		public void run() {			
			if (StringUtils.isBlank(searchTextCache)) {
				searchTextCache = "";
			}
			final List<ContactsModel> tmpList = initSearchList(searchTextCache);
			initListViewAndLetter(tmpList);
			getUltraApp().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					searchedList.clear();
					searchedList.addAll(tmpList);					
					searchTextCache.toString().length();
					notifyDataSetChanged();					
				}
			});			
		}
	};
	



	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_addrbook_selector);
		loader = ImageLoader.getInstance();
		mConfig = new Config(this);
		flag = getIntent().getIntExtra("flag", 0);
		// Only the group-add mode takes its excluded accounts from the caller.
		if (flag == 2) {
			removedList = getIntent().getStringArrayListExtra("removedList");
		}
		mDbAsyncHandler = new DBAsyncHandler(getContentResolver());
		mDbAsyncHandler.setOnDBAsyncHandlerListener(this);
		// The result arrives in onQueryComplete, which drives all list loading; until then the
		// progress bar stays visible.
		mDbAsyncHandler.query(0, MeContactsUri.QUERY_CONTACTS_URI, null,
				null, null, null);
		bottom_scrollview = (HorizontalScrollView) findViewById(R.id.bottom_scrollview);
		listView = (PinnedHeaderListView) findViewById(R.id.contactsList);
		loading = (ProgressBar) findViewById(R.id.loading);
		bottomLinearLayout = (LinearLayout) findViewById(R.id.bottom_scrollview_ll);
		mLetter = (BladeView) findViewById(R.id.letterlistview);
		searchButton = (TextView) findViewById(R.id.et_search_keyword);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ActivityAddrbookSeletor.this, ActivitySearchContacts.class);
				intent.putExtra("flags", "meeting");
				startActivityForResult(intent, 0);
			}
		});
		
		mLetter.setOnItemClickListener(new BladeView.OnItemClickListener() {
			 @Override  
	            public void onItemClick(String s) { 
	            // Letters with no contacts have no index entry and are ignored.
	            if(mIndexer.get(s) != null)   
	            {
	            	// setSelection counts header rows too, so the section's first data row is
	            	// offset by the header count.
	            	int count = mIndexer.get(s)+listView.getHeaderViewsCount();
	            	listView.setSelection(count);
	            }
			}
		});
		btnOk = (ImageButton) findViewById(R.id.titleBar_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int flag = getIntent().getIntExtra("flag", 0);
				if (flag==1) {
					// A new group needs the user plus at least two others, so a single pick is
					// rejected.
					if (selectedList.size() > 1) {
						ActivitGroupNameCreate.toActivity(ActivityAddrbookSeletor.this, selectedList);
						ActivityAddrbookSeletor.this.finish();
					} else {
						Toast.makeText(ActivityAddrbookSeletor.this,
								"请至少选择两个人", Toast.LENGTH_SHORT)
								.show();
					}
					
				}else if(flag==2){
					if (selectedList.size() > 0) {
						if (!boo) {
							boo = true;
							gid = getIntent().getStringExtra("gid");
							creator = getIntent().getStringExtra("creator");
							createOrAddGroup();
						}
					}else{
						Toast.makeText(ActivityAddrbookSeletor.this,
								R.string.have_no_choice, Toast.LENGTH_SHORT)
								.show();
					}
					
				} else {
					DebugUtil.e("ActivityAddrbookSeletor selectedList size is:" + selectedList.size());
					// "person" callers get the picks back as a result; other callers are forwarded
					// to the new-meeting screen with the original extras plus the picks.
					if ("person".equals(getIntent().getStringExtra("type"))) {
						Intent i = new Intent();
						i.putParcelableArrayListExtra("selectedList",selectedList);
						ActivityAddrbookSeletor.this.setResult(RESULT_OK,i);
						ActivityAddrbookSeletor.this.finish();
					}else {
						Intent i = getIntent();
						i.putParcelableArrayListExtra("selectedList",selectedList);
						i.setClass(ActivityAddrbookSeletor.this,ActivityNewMeeting.class);
						ActivityAddrbookSeletor.this.startActivity(i);
						ActivityAddrbookSeletor.this.finish();
					}
				}
			}
		});
		clear_iv = (LinearLayout) findViewById(R.id.clear_iv);
		clear_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets all three parallel selection structures and clears the selected flag on
				// both lists so no row still shows as checked.
				bottomLinearLayout.removeAllViews();
				selectedList.clear();
				selectedMap.clear();
				int size = items.size();
				for (int i = 0; i < size; i++) {
					items.get(i).setSelected(false);
				}
				size = searchedList.size();
				for (int i = 0; i < size; i++) {
					searchedList.get(i).setSelected(false);
				}
				adapter.notifyDataSetChanged();
			}
		});
		// The adapter shares searchedList, selectedMap, removedList, mSections and mPositions by
		// reference, so updates to those objects show on the next notifyDataSetChanged.
		adapter = new EmployeeSelectorAdapter(this, searchedList, selectedMap,
				removedList, mSections, mPositions, getUltraApp().getConfig().getUserSipId(""));
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(adapter);
		listView.setAdapter(adapter);
		loading.setVisibility(View.VISIBLE);
	}

	private void initListViewAndLetterAndNotity(List<ContactsModel> listTmp) {
		initListViewAndLetter(listTmp);
		notifyDataSetChanged();	
	}
	
	/**
	 * Builds the letter sections for the list in its current order, so the input must already be
	 * sorted with "#" last for sections to match display order. Example: pinyins "an", "bo",
	 * "bai", "zhang", blank give sections A, B, Z, # with starting positions 0, 1, 3, 4.
	 */
	private void initListViewAndLetter(List<ContactsModel> listTmp)
	{
		mSections.clear();
		mPositions.clear();
		mMap.clear();
		mIndexer.clear();
		String py, firstName;
		ContactsModel emp;
		List<String> list;
		for (int i=0; i<listTmp.size(); ++i) {
			emp = listTmp.get(i);
			py = emp.getPinyin();
			// Contacts with no pinyin fall into the "#" section.
			if (StringUtils.isBlank(py)) {
				firstName="#";
			}else{				
				firstName = py.substring(0,1);
			}
			firstName = firstName.toUpperCase();
			if(firstName.matches(FORMAT)){  //如果以字母开头，通讯录存入  
				if (mSections.contains(firstName)) {
	            	mMap.get(firstName).add(emp.getPinyin());
	            } else {
	            	mSections.add(firstName);
	            	list = new ArrayList<String>();
	            	 list.add(emp.getPinyin());
	                mMap.put(firstName, list);
	            }
			}else{
				if (mSections.contains("#")) {
	            	mMap.get("#").add(emp.getPinyin());
	            } else {
	            	mSections.add("#");
	            	 list = new ArrayList<String>();
	            	 list.add(emp.getPinyin());
	                mMap.put("#", list);
	            }
			}
		}
		// Each section's start is the running total of the sizes of the sections before it.
		int position = 0;
		for (int i=0; i<mSections.size(); ++i) {
			mIndexer.put(mSections.get(i), position);
			mPositions.add(position);
			String ie = mSections.get(i);
			ArrayList<String> list1 = (ArrayList<String>) mMap.get(ie);
			position += mMap.get(mSections.get(i)).size();						
		}		
	}
	
	/**
	 * Also jumps back to the top so a new result set is not shown from a stale scroll position.
	 */
	private void notifyDataSetChanged(){		
		adapter.notifyDataSetChanged();
		listView.setSelection(0);
		
	}
	
	private void resetListItems() {
		String excludeNumbers = getIntent().getStringExtra("excludeNumbers");
		if (excludeNumbers ==null || excludeNumbers.equals("")) {
			return;
		}
		// The extra is a comma-separated account list; each entry is appended as is, with no
		// trimming or duplicate check.
		String[] phoneNumbersZu = excludeNumbers.split("\\,");
		for (int i=0; i<phoneNumbersZu.length; ++i) {
			removedList.add(phoneNumbersZu[i]);
		}		
	}	

	/**
	 * Runs once the cursor is parsed: resets selection, shows every contact, applies exclusions,
	 * builds the index, then restores preselected accounts.
	 */
	private void loadItemsFromJni() {
		items.clear();
		searchedList.clear();
		selectedList.clear();
		selectedMap.clear();
		// items now refers to the same list object as contactsDataSource, while searchedList holds
		// its own copy of the entries.
		items =  contactsDataSource;
		List<ContactsModel> tmpList = initSearchList("");
		searchedList.addAll(tmpList);
		resetListItems();		
		loading.setVisibility(View.INVISIBLE);
		btnOk.setVisibility(View.VISIBLE);
		initListViewAndLetterAndNotity(searchedList);		
		// Wrapping both sides in commas makes the match whole-account: with extra "a,b", account
		// "a" matches ",a," but account "ab" does not.
		String chosen = "," + getIntent().getStringExtra("userAccount") + ",";
		for (ContactsModel m : items)
			if (chosen.contains("," + m.getUserAccount() + ",") && !selectedMap.containsKey(m.getUserAccount())) newEmployeeSelect(m);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ContactsModel currentEmployee = (ContactsModel) listView
				.getAdapter().getItem(position);
		// 不允许自己被选中
		if (currentEmployee.getUserAccount().equals(getUltraApp().getConfig().getUserSipId(""))) {
			return;
		}
		if (removedList.contains(currentEmployee.getUserAccount())) {
			return;
		}
		if (selectedMap.containsKey(currentEmployee.getUserAccount())) {
			// The index is then looked up by account, because the model in the list may be a
			// different object from the one stored in selectedList.
			int index = selectedList.indexOf(currentEmployee);
			for (int i = 0; i < selectedList.size(); i++) {
				if (selectedList.get(i).getUserAccount().equals(currentEmployee.getUserAccount())) {
					index=i;
					break;
				}				
			}
			// Chip views are in the same order as selectedList, so one index removes both.
			bottomLinearLayout.removeViewAt(index);
			selectedList.remove(index);
			selectedMap.remove(currentEmployee.getUserAccount());
			currentEmployee.setSelected(false);
		} else {
			currentEmployee.setSelected(true);
			newEmployeeSelect(currentEmployee);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void afterTextChanged(Editable s) {
		searchTextCache = s.toString().trim().toLowerCase();
		// Debounce: dropping the pending run before reposting means only the last edit within 200
		// ms triggers a rebuild.
		getUltraApp().removeOnOtherThread(textChangeRunnable);
		getUltraApp().runOnOtherThreadDelay(textChangeRunnable, 200);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * An empty query returns a copy of all items; any other query returns an empty list.
	 */
	private List<ContactsModel> initSearchList(String content) {		
		List<ContactsModel> tmpList = new ArrayList<ContactsModel>();
		if (content.equals("")) {
			tmpList.addAll(items);
			return tmpList;
		} else {
			return tmpList;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Adds a contact to the selection and shows it as a removable chip in the bottom strip; the
	 * chip is built before the 20-person check but added only if the pick is accepted.
	 */
	private void newEmployeeSelect(ContactsModel currentEmployee) {
		final LinearLayout iv = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.addrbook_image_selector_sub, bottomLinearLayout, false);
		
		ImageView imageView = (ImageView) iv.findViewById(R.id.icon);
		TextView textView = (TextView) iv.findViewById(R.id.tv_username);
		iv.setBackgroundResource(0);
		textView.setText(currentEmployee.getUserName());
		String phonePath = mConfig
				.getHeaderUrl(currentEmployee.getUserAccount());
		if (phonePath != null) {
			loader.displayImage(phonePath, imageView);
		}
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout ivTmp = (LinearLayout) v;
				// The chip's position in the strip is its index in selectedList, which keeps the
				// two in step on removal.
				int indexInSelected = bottomLinearLayout.indexOfChild(ivTmp);

				ContactsModel willRemovedEmployee = selectedList.get(indexInSelected);
				willRemovedEmployee.setSelected(false);
				if (searchedList.contains(willRemovedEmployee)) {
					searchedList.get(searchedList.indexOf(willRemovedEmployee)).setSelected(false);
				}
				selectedList.remove(indexInSelected);
				selectedMap.remove(willRemovedEmployee.getUserAccount());
				bottomLinearLayout.removeView(ivTmp);
				adapter.notifyDataSetChanged();
			}
		});
		// The 20-person cap applies only to meeting invitations; both group modes accept any
		// number.
		if (flag != 1 && flag !=2 && selectedList != null
				&& selectedList.size() == 20) {
			showToast("你最多只能邀请20人");
		}else {
			currentEmployee.setSelected(true);
			selectedList.add(currentEmployee);
			selectedMap.put(currentEmployee.getUserAccount(), currentEmployee);
			bottomLinearLayout.addView(iv);
			// The scroll waits 200 ms so the new chip has been laid out before widths are
			// measured.
			getUltraApp().runOnUiThreadDelay(new Runnable() {
				@Override
				public void run() {					
					checkSmoothScroll(iv);
				}
			}, 200);
		}
	}
	
	/**
	 * Estimates the chip strip's width from one chip's width plus margins, times the selection
	 * count plus one, and scrolls so the right end is visible. Example: 60 px width with 5 px
	 * margins each side and 5 selected gives 70 × 6 = 420; on a 360 px screen the strip scrolls to
	 * 60.
	 */
	private void checkSmoothScroll(LinearLayout iv) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)iv.getLayoutParams();
		int sWidth = (lp.width + lp.leftMargin + lp.rightMargin) * (selectedList.size() + 1);
		int frameWidth = this.getWindowManager().getDefaultDisplay().getWidth();		
		
		if ( sWidth > frameWidth) {
			bottom_scrollview.smoothScrollTo(sWidth - frameWidth, 0);
		}
	}
	@Override
	public void onDeleteComplete(int token, Object cookie, int result) {
		
	}


	@Override
	public void onInsertComplete(int token, Object cookie, Uri uri) {		
	}


	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {
		
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A null cursor leaves the list unloaded and the progress bar showing.
		if (cursor != null) {
			isLoaded = true;
			parseContactsCursor(cursor);
		}
		
	}


	@Override
	public void onBulkInsertComplete(int token, int result) {
		
	}
	private boolean isLoaded = false;
	/**
	 * Turns each row into a ContactsModel with name, account, pinyin and a sort letter: the
	 * uppercase first pinyin letter if it is A–Z, otherwise "#". The cursor is closed here after
	 * reading.
	 */
	public void parseContactsCursor(Cursor cursor) {
		contactsDataSource = new ArrayList<ContactsModel>(); 		
		while(cursor.moveToNext())
	    {
			ContactsModel modle = new ContactsModel();
			String userName  = cursor.getString(cursor.getColumnIndex(ContactsColumnModel.userName));
		    String userAccount  = cursor.getString(cursor.getColumnIndex(ContactsColumnModel.userAccount));
			String pinYin  = cursor.getString(cursor.getColumnIndex(ContactsColumnModel.pinyin));
			modle.setUserAccount(userAccount);
			modle.setUserName(userName);
			modle.setPinyin(pinYin);
			String sortString = "";
			if (pinYin!=null && pinYin.length()>0) {
				sortString = pinYin.substring(0, 1).toUpperCase(Locale.getDefault());
			}
					
			if (sortString.matches("[A-Z]")) {
				modle.setSortLetter(sortString.toUpperCase(Locale.getDefault()));
			}else{
				modle.setSortLetter("#");
			}
			contactsDataSource.add(modle);
	    }
		cursor.close();
		MeContactsComparator pComparator = new MeContactsComparator();
		// Collections.sort is stable, so contacts sharing a letter keep their cursor order.
		Collections.sort(contactsDataSource, pComparator);
		loadItemsFromJni();
	}
	
	/**
	 * Orders by sort letter only, with "#" after every letter; contacts with the same letter
	 * compare equal.
	 */
	public class MeContactsComparator implements Comparator<ContactsModel> {
		@Override
		public int compare(ContactsModel modle1, ContactsModel modle2) {
			//这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
			if (modle1.getSortLetter().equals(modle2.getSortLetter())) {
				return 0;
			} else if (modle2.getSortLetter().equals("#")) {
				return -1;
			} else if (modle1.getSortLetter().equals("#")) {
				return 1;
			} else {
				return modle1.getSortLetter().compareTo(modle2.getSortLetter());
			}
		}
	}

	@Override
	public void onBackClick(View view) {
		// Both group modes simply close; meeting pickers not opened for a "person" result also
		// reopen the meeting-room screen before the normal back handling.
		int flag = getIntent().getIntExtra("flag", 0);
		if (flag==1 || flag ==2) {
			finish();
		}else {
			if(!"person".equals(getIntent().getStringExtra("type"))){
				Intent intent = new Intent(this,
						ActivityScheduleMeetingRoom.class);
				startActivity(intent);
			}
		}
		super.onBackClick(view);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		// Handles a contact picked in the search screen: the user's own account, accounts already
		// in the caller's "selectedList" extra, and accounts already picked here are rejected with
		// a toast.
		if (data!= null) {
			String userName = data.getStringExtra("username");
			String userAccount = data.getStringExtra("useraccount");
			if (userAccount!=null) {
				if (userAccount.equals(getUltraApp().getConfig().getUserSipId(""))) {
					showToast(StringUtils.getResString(R.string.notInvitedOwn));
					return;
				}else {
					// The picked contact is a new model holding only name and account, not an
					// entry from items.
					ContactsModel  model = new ContactsModel();
					model.setUserName(userName);
					model.setUserAccount(userAccount);
					ArrayList<ContactsModel> arrayListExtra = getIntent().getParcelableArrayListExtra("selectedList");
					String account;
					if (arrayListExtra!=null) {
						for (int i = 0; i < arrayListExtra.size(); i++) {
							account = arrayListExtra.get(i).getUserAccount();
							if (account.equals(userAccount)) {
								showToast("已邀请过此人");
								return;
							}
						}
					}
					if (selectedList!=null) {
						for (ContactsModel item : selectedList) {
							if (item.getUserAccount().equals(userAccount)) {
								showToast("已邀请过此人");
								return;
							}
						}
					}
					newEmployeeSelect(model);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Posts a group "add" request with the creator's account encoded by Des3, the group id, an
	 * empty group name and the chosen accounts. The response is Des3-decoded and passed to
	 * parseCreateOrAddGroup.
	 */
	private void createOrAddGroup() {
		NetWorkTask netWorkTask = new NetWorkTask(this,
				new BaseNetWorkTask.NetWorkTaskListener() {

					@Override
					public boolean isSig() {
						return true;
					}

					@Override
					public void showLoadingDialog() {
						// The same dialog id is opened here, closed in disMissLoadingDialog and
						// built in onCreateDialog.
						showDialog(524289);
					}

					@Override
					public HashMap<String, Object> getLoadParams() {
						HashMap<String, Object> params = new HashMap<String, Object>();
						try {
							String account = Des3.encode(creator);
							params.put("uid", account);
							params.put("type", "add");
							params.put("gid", gid);
							params.put("gname", "");
							params.put("ulist", getGroupUserAccount());
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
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
					public void loadSuccess(byte[] data, String loadTag,
							String requestTag) {
						String s = new String(data);
						try {
							String decode = Des3.decode(s);
							parseCreateOrAddGroup(decode);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ActivityAddrbookSeletor.this, "失败。。。", Toast.LENGTH_SHORT).show();
							// A failure while decoding or parsing re-enables the OK button so the
							// user can retry.
							boo = false;
						}
					}

					@Override
					public String getUrl() {
						String urlString = "http://" + MeContants.meServerIp
								+ ":" + MeContants.httpServerPort
								+ "/MeOpen/mobile/group";
						return urlString;
					}


					@Override
					public void loadFaild(String errorInfor) {
						Toast.makeText(ActivityAddrbookSeletor.this, "失败。。。", Toast.LENGTH_SHORT).show();
						boo = false;
					}

					@Override
					public void disMissLoadingDialog() {
						dismissDialog(524289);
					}
				});
		netWorkTask.post();
	}
	
	/**
	 * Joins the chosen accounts with commas and no trailing separator. Example: a, b, c gives
	 * "a,b,c". The last-item test relies on selectedMap having the same size as selectedList.
	 */
	private String getGroupUserAccount() {
		
		StringBuilder sbAccount = new StringBuilder();
		// Only reached from the flag-2 path, which requires at least one pick, so element 0
		// exists.
		Log.e("AAAAA",selectedList.size()+"===="+ selectedList.get(0).getUserAccount());
		for (int i = 0; i < selectedList.size(); i++) {
			if (i == selectedMap.size() - 1) {
				sbAccount.append(selectedList.get(i).getUserAccount());
			} else {
				sbAccount.append(selectedList.get(i).getUserAccount() + ",");
			}
		}
		return sbAccount.toString();
	}
	
	
	/**
	 * A "result" of "0" counts as failure and opens the enterprise group screen; any other value
	 * counts as success and just closes. An empty decoded reply does nothing.
	 */
	private void parseCreateOrAddGroup(String decode) {
		Intent intent = new Intent(this, ActivityEnterPriseGroup.class);
		if (!TextUtils.isEmpty(decode)) {
			Json json = new Json(decode);
			String result = json.getString("result");
			String description = json.getString("description");
			if (result.equals("0")) {
				Toast.makeText(ActivityAddrbookSeletor.this, "加入群组失败。。。", Toast.LENGTH_SHORT).show();
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(ActivityAddrbookSeletor.this, "加入群组成功。。。", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Builds the loading dialog used by createOrAddGroup; any other id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 524289:
			dialog = new MProgressDialog(this, false, null);
			break;
		}
		return dialog;
	}

	@Override
	public void onCaBootTokenAfterTime() {
		// Shows the base class's one-button dialog, which points to the login screen.
		createOneButtonDialog(this,ActivityLogin.class);
	}
}
