/*
 * Shows the enterprise address book as a letter-indexed list and keeps a local contacts database
 * in step with the server. On first load it downloads either every employee or only the user's
 * minimum department, chosen by a stored head count; afterwards it reads the local database and
 * asks the server whether updates exist. Each network call goes through a NetWorkTask whose
 * listener supplies URL, parameters and headers and receives a reply that is decoded with Des3 and
 * handed to a handle or parse method. Those methods insert, update or delete rows, then re-query
 * the database and reset the static adapter. A broadcast receiver and a token-expiry listener,
 * registered in onViewCreated and onCreate and removed in onDestroyView and onDestroy, let other
 * screens clear the contacts, mark departments downloaded or force a new login.
 */
package com.dalritra.android.client.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.dalritra.android.me.provider.ContactsColumnModel;
import com.dalritra.android.me.provider.DepartmentColumnModel;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.treeview.OrgBean;
import com.dalritra.android.me.ui.ActivityContacts;
import com.dalritra.android.me.ui.ActivityEmployeeDetail;
import com.dalritra.android.me.ui.ActivityEnterPriseGroup;
import com.dalritra.android.me.ui.ActivityLogin;
import com.dalritra.android.me.ui.adapter.MeContactsAdpater;
import com.dalritra.android.me.ui.adapter.MeContactsComparator;
import com.dalritra.android.refreshview.CustomSwipeRefreshLayout;
import com.dalritra.android.util.CnToSpell;
import com.dalritra.android.util.Json;
import com.dalritra.android.util.MeContactsUtils;
import com.dalritra.android.util.NoticeUtil;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.widget.BladeView;

import dalrevo.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * The fragment is itself the listener for the letter bar, pull-to-refresh, header clicks, list row
 * clicks and token expiry; it registers itself on those sources in setListener, findViewOfHeader
 * and onCreate.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ContactsContentFragment extends Fragment implements
		BladeView.OnItemClickListener, CustomSwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener, AdapterView.OnItemClickListener,
		TokenManager.CaBootTokenAfterTimeListener {

	/**
	 * Static, and replaced with a fresh adapter each time a view is built in initProperty, so it
	 * refers to the adapter of the most recently created view.
	 */
	public static MeContactsAdpater adapter;
	private BladeView mBladeView;
	/**
	 * Sorted list last handed to the adapter; parseContactsCursor and parseSomeDepartmentEmployArr
	 * each build a new list rather than merging into the old one.
	 */
	public static ArrayList<ContactsModle> contactsDataSource;
	private ListView mContactsListView;
	/**
	 * Cursors opened by reload for contacts and departments; isAllDownLoad reads their counts, so
	 * reload must set them before it runs.
	 */
	private Cursor query;
	private Cursor cursor;
	/**
	 * Action of the broadcasts handled by ContactsBroad; the extras "flag", "ActivityMore" and
	 * "ContactsMenuFragment" decide the reaction.
	 */
	public static final String ACTION = "com.dalritra.me.ContactsContentFragment";
	Config mConfig;
	private ProgressDialog mDialog;
	/**
	 * Read from Config in initProperty; handleDownLoadAllEmployes sets the stored flag once data
	 * has been saved, which switches loadingContacts from downloading to querying locally plus an
	 * update check.
	 */
	boolean isHaveMeContactsData;
	/**
	 * Enterprise head count from Config; above 5000 only the minimum department is downloaded.
	 * With nothing stored it defaults to 5000, which is not above the limit, so the full download
	 * is chosen.
	 */
	int meContactsCount;
	private CustomSwipeRefreshLayout mRefreshLayout;
	public static final int QUERY_CONTACTS_TOKEN = 0;
	public static final int QUERY_DEP_TOKEN = 1;
	private TextView searchEditText;
	private TextView enterPriseGroup;
	private RelativeLayout mContactsUpdataHintLayout;
	private NetWorkTask updataTask;
	private ContactsBroad mBroad;
	/**
	 * Notice layout id taken from the host's metadata; -1 means none configured, and NoticeUtil is
	 * then not called.
	 */
	private int layoutId = -1;
	/**
	 * Makes onResume skip its query and update check on the first resume, because
	 * onActivityCreated has just run loadingContacts, which does the same work.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Set once onResume has started a local query, so later resumes with an empty adapter do not
	 * query again; this class only sets it to true.
	 */
	private boolean isQuerying;

	private static final double startTime = System.currentTimeMillis();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps mConfig, the counts and the receiver across configuration
		// changes, while the view is still rebuilt, so onViewCreated reinstalls the header,
		// adapter and listeners each time.
		setRetainInstance(true);
		// Paired with the removal in onDestroy so the token manager does not keep calling a
		// destroyed fragment.
		getUltraApp().getTokenManager().setOnCaBootTokenAfterTimeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View contactsLayout = inflater.inflate(R.layout.activity_addrbook,
				container, false);
		return contactsLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initBroadCast();
		// Order matters: findView and addListHeader must run before initProperty and setListener,
		// which use the views found there, and the header is added before setAdapter, which older
		// ListView versions require.
		findView(view);
		setRefreshLayout();
		addListHeader();
		initProperty();
		setListener();

	}

	@Override
	public void onResume() {
		super.onResume();
		/**
		 * 非首次加载时，若当前联系人Adpater为空，则从数据库查询并刷新listview，
		 * 然后检查通讯录是否有更新
		 */
		if (!isFirstLoad) {
			// The adapter is created in onViewCreated, so it exists here; the local query fills it
			// only when nothing has been shown yet.
			if (adapter.isAdapterEmpty() && !isQuerying) {
				parseQueryCursor(MeContactsUtils.queryAllContacts(getActivity()),
						QUERY_CONTACTS_TOKEN);
				isQuerying = true;
			}
			requestEmployeIsHaveUpdata();
		}
		isFirstLoad = false;
		// Clears the refresh state on every resume, whether or not a request is still running.
		mRefreshLayout.onRefreshingComplete();
	}

	/**
	 * Depends on isHaveMeContactsData and meContactsCount read in initProperty; onViewCreated runs
	 * before onActivityCreated, so both are loaded when this is called from there.
	 */
	public void loadingContacts() {
		if (isHaveMeContactsData) {
			// 如果以前下载过数据，就只查询并更新
			parseQueryCursor(MeContactsUtils.queryAllContacts(getActivity()),
					ContactsContentFragment.QUERY_CONTACTS_TOKEN);
			requestEmployeIsHaveUpdata();
		} else {
			/**
			 * 如果没有下载过数据， 判断企业的员工总数。 5000以下 - 下载企业内所有员工信息 5000以上
			 * 只下载企业最小部门下的所有人
			 */
			if (meContactsCount > 5000) {
				downLoadMinimumDepEmloyeData();
			} else {
				downLoadAllEmployes();
			}
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadingContacts();
	}

	void initProperty() {
		mConfig = new Config(getActivity());
		isHaveMeContactsData = mConfig.getIsHaveMeContactsData();
		String count = mConfig.getContactsCount();
		// A missing count falls back to 5000; Integer.valueOf throws NumberFormatException if the
		// stored text is not a number.
		meContactsCount = count == null ? 5000 : Integer.valueOf(count);
		adapter = new MeContactsAdpater(getActivity());
		mContactsListView.setAdapter(adapter);
	}

	void setListener() {
		mBladeView.setOnItemClickListener(this);
		mRefreshLayout.setOnRefreshListener(this);
		mContactsListView.setOnItemClickListener(this);
		// This single task is reused by every update check; requestEmployeIsHaveUpdata replaces
		// its listener before each post.
		updataTask = new NetWorkTask(getAttachActivity());
	}

	@SuppressLint("NewApi")
	void findView(View view) {
		mBladeView = (BladeView) view.findViewById(R.id.letterlistview);
		mContactsListView = (ListView) view.findViewById(R.id.contactsList);
		mContactsListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		mRefreshLayout = (CustomSwipeRefreshLayout) view
				.findViewById(R.id.androidRefreshLayout);
	}

	void setRefreshLayout() {
		mRefreshLayout.setRefreshMode(2);
		mRefreshLayout.enableTopProgressBar(true);
		mRefreshLayout.enableTopRefreshingHead(true);
		mRefreshLayout.setmReturnToOriginalTimeout(200);
		mRefreshLayout.setmRefreshCompleteTimeout(500);
	}

	void addListHeader() {
		View headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.contact_header_view, null);
		findViewOfHeader(headerView);
		// Passing true makes the header a selectable row, so every contact sits one position
		// lower; onItemClick subtracts one and the letter handler adds getHeaderViewsCount.
		mContactsListView.addHeaderView(headerView, null, true);
	}

	void findViewOfHeader(View headerView) {
		searchEditText = (TextView) headerView
				.findViewById(R.id.et_search_keyword);
		enterPriseGroup = (TextView) headerView
				.findViewById(R.id.enterPriseGroup);
		mContactsUpdataHintLayout = (RelativeLayout) headerView
				.findViewById(R.id.contactsUpdataHintLayout);
		searchEditText.setOnClickListener(this);
		enterPriseGroup.setOnClickListener(this);
	}

	void initBroadCast() {
		// The receiver object is created once per retained fragment but registered again for each
		// new view, matching the unregister in onDestroyView.
		if (mBroad == null) {
			mBroad = new ContactsBroad();

		}
		IntentFilter filter = new IntentFilter(ACTION);
		getActivity().registerReceiver(mBroad, filter);
	}

	void enterpriseGroup() {
		ActivityEnterPriseGroup.toActivity(getActivity());
	}

	@Override
	public void onItemClick(String letter) {
		// The arrow entry jumps to the very top, header included; any other letter jumps to the
		// first contact in that section.
		if (letter.equals("↑")) {
			mContactsListView.setSelection(0);
		} else {
			// Example: if the adapter places section "C" at data position 4 and there is one
			// header, the list selects row 5.
			int position = adapter.getPositionForSection(letter.charAt(0));
			// -1 means no contact falls under that letter, so the list does not move.
			if (position != -1) {
				int headercount = mContactsListView.getHeaderViewsCount();
				int count = position + headercount;
				mContactsListView.setSelection(count);
			}
		}
	}

	public ActivityContacts getAttachActivity() {
		// The cast assumes the host is ActivityContacts; any other host makes it throw
		// ClassCastException.
		ActivityContacts activity = (ActivityContacts) getActivity();
		return activity == null ? null : activity;
	}

	@Override
	public void onRefresh() {
		// Without a network the refresh animation is stopped at once and nothing is requested.
		if (!Tools.is_net_on(getActivity())) {
			mRefreshLayout.onRefreshingComplete();
			return;
		}
		reload();
	}

	/**
	 * If both tables are empty, isAllDownLoad starts fresh downloads; if either holds rows, an
	 * incremental update runs instead, so one empty table alone does not trigger a download here.
	 */
	private void reload() {
		query = MeContactsUtils.queryAllContacts(getActivity());
		cursor = MeContactsUtils.queryAllDep(getActivity());
		if (query.getCount() == 0 && cursor.getCount() == 0) {
			isAllDownLoad();
		} else {
			updateEmploye();
		}
	}

	/**
	 * Each empty table is filled on its own: contacts by one of the two downloads, using the same
	 * 5000 limit as loadingContacts, and departments through the menu fragment.
	 */
	private void isAllDownLoad() {
		if (query.getCount() == 0) {
			if (meContactsCount > 5000) {
				downLoadMinimumDepEmloyeData();
			} else {
				downLoadAllEmployes();
			}
		}
		if (cursor.getCount() == 0) {
			getAttachActivity().getMenuFragment().downLoadAllDepData();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == searchEditText) {
			// Tapping the search header hides the host's title bar.
			getAttachActivity().hideTitleLayout();
		} else if (v == enterPriseGroup) {
			enterpriseGroup();
		}
	}

	/**
	 * 下载企业最小部门下所有员工信息
	 */
	public void downLoadMinimumDepEmloyeData() {
		// Asks /mobile/getuser with type "down" for the user's minimum department and routes the
		// reply through handleDownLoadAllEmployes, the same handler as the full download, so both
		// paths store rows and record the data flag and time. A failure only removes the host's
		// dialog, without a toast.
		NetWorkTask task = new NetWorkTask(getActivity(),
				new BaseNetWorkTask.NetWorkTaskListener() {

					@Override
					public void showLoadingDialog() {
					}

					@Override
					public void loadFaild(String errorInfor) {
						getAttachActivity().removeDialog(524289);
					}

					@Override
					public HashMap<String, Object> getLoadParams() {
						HashMap<String, Object> map = new HashMap<String, Object>();
						// uid is the stored SIP id encoded by getDesAccount; it is null if
						// encoding threw.
						map.put("uid", getDesAccount());
						map.put("deptid",
								mConfig.getMyMinimunDepartmentId());
						map.put("type", "down");
						return map;
					}

					@Override
					public HashMap<String, Object> getLoadMoreParms() {
						return null;
					}

					@Override
					public HashMap<String, String> getHeaders() {
						HashMap<String, String> header = new HashMap<String, String>();
						// Downloads send 0 in the "random" header, while update requests put the
						// last stored update time there.
						header.put("random", String.valueOf(0));
						return header;
					}

					@Override
					public void disMissLoadingDialog() {

					}

					@Override
					public boolean isSig() {
						return true;
					}

					@Override
					public void loadSuccess(byte[] data, String loadTag,
							String requestTag) {
						// A decode exception is only printed, and handleDownLoadAllEmployes is
						// then not called.
						String dataString = new String(data);
						try {
							String decode = Des3.decode(dataString);
							handleDownLoadAllEmployes(decode);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public String getUrl() {
						return getMeOpenHost() + "/mobile/getuser";
					}
				});
		task.post();
	}

	/**
	 * Asks /mobile/gettips whether contacts changed since the stored time; the reply only drives
	 * the update hint and notice, and the local database is not touched.
	 */
	private void requestEmployeIsHaveUpdata() {

		updataTask
				.setOnNetWorkTaskListener(new BaseNetWorkTask.NetWorkTaskListener() {

					@Override
					public HashMap<String, Object> getLoadParams() {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("uid", getDesAccount());
						params.put("type", "update");
						return params;
					}

					@Override
					public HashMap<String, Object> getLoadMoreParms() {
						return null;
					}

					@Override
					public void showLoadingDialog() {

					}

					@Override
					public void disMissLoadingDialog() {
					}

					@Override
					public void loadSuccess(byte[] data, String loadTag,
							String requestTag) {
						String dataString = new String(data);
						try {
							String decode = Des3.decode(dataString);
							handleIsEmployeHaveUpdata(decode);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void loadFaild(String errorInfor) {

					}

					@Override
					public String getUrl() {
						return getMeOpenHost() + "/mobile/gettips";
					}

					@Override
					public HashMap<String, String> getHeaders() {

						HashMap<String, String> headers = new HashMap<String, String>();

						String lastUpdataMinimumDepEmployeTime = mConfig
								.getLastUpdataMinimumDepEmployeTime();

						// The time saved by the last download or update is the baseline the server
						// compares against.
						headers.put(
								"random",
								mConfig.getLastUpdataMinimumDepEmployeTime());

						return headers;
					}

					@Override
					public boolean isSig() {
						return true;
					}
				});
		updataTask.post();
	}

	/**
	 * A result of "1" shows the hint row and, when metadata gives a layout id, posts a notice with
	 * -2; any other result leaves the hint as it was, and only a blank reply hides it.
	 */
	void handleIsEmployeHaveUpdata(String jsonString) {
		if (!StringUtils.isBlank(jsonString)) {
			Json json = new Json(jsonString);
			String result = json.getString("result");
			if (result.equals("1")) {
				mContactsUpdataHintLayout.setVisibility(View.VISIBLE);
				layoutId = getAttachActivity().getMetaData().getInt(
						"layoutId", -1);
				if (layoutId != -1) {
					NoticeUtil.notice(layoutId, -2);
				}

			}
		} else {
			mContactsUpdataHintLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 下载企业所有员工信息
	 */
	public void downLoadAllEmployes() {
		// Same request as the minimum-department download but with an empty deptid, which requests
		// every employee; on failure it also shows a toast.
		NetWorkTask task = new NetWorkTask(getActivity(),
				new BaseNetWorkTask.NetWorkTaskListener() {

					@Override
					public void showLoadingDialog() {

					}

					@Override
					public void loadSuccess(byte[] data, String loadTag,
							String requestTag) {
						// Wrapping in a StringBuffer yields the same text as new String(data).
						String dataString = new StringBuffer(
								new String(data)).toString();
						try {
							String decode = Des3.decode(dataString);
							handleDownLoadAllEmployes(decode);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void loadFaild(String errorInfor) {
						getAttachActivity().removeDialog(524289);
						Toast.makeText(getActivity(), R.string.people_download_failed,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public HashMap<String, Object> getLoadParams() {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("uid", getDesAccount());
						map.put("deptid", "");
						map.put("type", "down");
						return map;
					}

					@Override
					public HashMap<String, Object> getLoadMoreParms() {
						return null;
					}

					@Override
					public HashMap<String, String> getHeaders() {
						HashMap<String, String> header = new HashMap<String, String>();
						header.put("random", "0");
						return header;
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
						return getMeOpenHost() + "/mobile/getuser";
					}
				});
		task.post();
	}

	/**
	 * Stops the refresh animation first, so it ends even when the reply is empty or rejected. Only
	 * a result of "1" is applied: each user with state 3 is deleted locally, and any other user is
	 * inserted only if its account is not already stored, so existing rows are not overwritten
	 * here. Afterwards the data flag and last-update time are saved, the list is re-read from the
	 * database and the host's dialog is dismissed.
	 */
	public void handleDownLoadAllEmployes(String data) {
		mRefreshLayout.onRefreshingComplete();

		if (TextUtils.isEmpty(data)) {
			return;
		}
		Json json = new Json(data);
		String result = json.getString("result");
		String time = json.getString("time");

		if (StringUtils.isBlank(result) || !result.equals("1")) {
			return;
		}
		Json[] usersArr = json.getJsonArray("user");
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		// Example: users A with state 3 and B with state 1 not yet stored give one delete for A
		// and one row for B in valuesList.
		for (int i = 0; i < usersArr.length; i++) {
			Json userJson = usersArr[i];
			String userAccount = userJson.getString("account");
			String depId = userJson.getString("deptid");
			String userName = userJson.getString("username");
			String mobile = userJson.getString("mobile");
			int type = userJson.getInt("type");// 部门类型
			int state = userJson.getInt("state");// 下载状态
			// Full and initial pinyin are stored with the row; the full pinyin later supplies the
			// sort letter in parseContactsCursor.
			String userNameQuanPin = CnToSpell.getFullSpell(userName);
			String userNameJianPin = CnToSpell.getFirstSpell(userName);
			// One database lookup per user, made before the batch insert, so duplicates within a
			// single reply are not detected by it.
			boolean haveContacts = MeContactsUtils
					.isHaveContactWithUserAccount(getActivity(), userAccount);
			if (state == 3) {
				MeContactsUtils.deleteContactWithUserAccount(getActivity(),
						userAccount);
			} else if (!haveContacts) {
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

		//批量插入联系人数据库
		if (valuesList.size() > 0) {
			// Rows are collected first and written in one bulk insert rather than one insert per
			// user.
			MeContactsUtils.bulkInsertContacts(getActivity(),
					MeContactsUtils.getUpdataContentValuesArr(valuesList));
		}
		mConfig.setIsHaveMeContactsData(true);
		// The server's time becomes the baseline sent in the "random" header of later update
		// checks and updates.
		mConfig.setLastUpdataMinimumDepEmployeTime(time);

		// Re-reading from the database makes the list show the merged result, not just this reply.
		parseQueryCursor(MeContactsUtils.queryAllContacts(getActivity()),
				ContactsContentFragment.QUERY_CONTACTS_TOKEN);
		getAttachActivity().dismissDialog(524289);
	}

	public void parseQueryCursor(Cursor cursor, int token) {
		// Null or empty cursors return early, leaving the adapter's current list on screen.
		if (cursor == null || cursor.getCount() <= 0) {
			return;
		}
		switch (token) {
		case QUERY_CONTACTS_TOKEN:
			parseContactsCursor(cursor);
			break;
		case QUERY_DEP_TOKEN:
			parseDepartmentCursor(cursor);
		default:
			break;
		}
	}

	/**
	 * 从cursor获取部门的实体类数据，（部门名字，部门id，父部门id）
	 */
	public void parseDepartmentCursor(Cursor cursor) {
		ArrayList<OrgBean> list = new ArrayList<OrgBean>();
		while (cursor.moveToNext()) {
			String depName = cursor.getString(cursor
					.getColumnIndex(DepartmentColumnModel.departmentName));
			String id = cursor.getString(cursor
					.getColumnIndex(DepartmentColumnModel.departmentId));
			String pid = cursor.getString(cursor
					.getColumnIndex(DepartmentColumnModel.parentId));
			int isDownLoad = cursor.getInt(cursor
					.getColumnIndex(DepartmentColumnModel.isDownLoadFlag));
			int peoplesCount = cursor.getInt(cursor
					.getColumnIndex(DepartmentColumnModel.depPeoplesCount));
			OrgBean bean = new OrgBean(id, pid, isDownLoad, depName,
					peoplesCount);
			list.add(bean);
		}
		// The cursor is closed here, so callers must not use it afterwards.
		cursor.close();
		getAttachActivity().getMenuFragment().setOrgData(list);
	}

	/**
	 * 从cursor中获取联系人数据（联系人id，姓名，部门id，姓名首拼的字母）
	 */
	public void parseContactsCursor(Cursor cursor) {
		contactsDataSource = new ArrayList<ContactsModle>();
		while (cursor.moveToNext()) {
			ContactsModle modle = new ContactsModle();
			String userName = cursor.getString(cursor
					.getColumnIndex(ContactsColumnModel.userName));
			String userAccount = cursor.getString(cursor
					.getColumnIndex(ContactsColumnModel.userAccount));
			String pinYin = cursor.getString(cursor
					.getColumnIndex(ContactsColumnModel.pinyin));
			String mobile = cursor.getString(cursor
					.getColumnIndex(ContactsColumnModel.mobile));
			String depId = cursor.getString(cursor
					.getColumnIndex(ContactsColumnModel.minimumDepartmentId));
			modle.setUserAccount(userAccount);
			modle.setDepId(depId);
			modle.setUserMobile(mobile);
			modle.setUserName(userName);
			String sortString = pinYin.substring(0, 1).toUpperCase(
					Locale.getDefault());
			if (sortString.matches("[A-Z]")) {
				modle.setSortLetter(sortString.toUpperCase(Locale.getDefault()));
			} else {
				modle.setSortLetter("#");
			}
			contactsDataSource.add(modle);
		}
		cursor.close();
		MeContactsComparator pComparator = new MeContactsComparator();
		Collections.sort(contactsDataSource, pComparator);
		adapter.reSetDataSource(contactsDataSource);

	}

	/**
	 * 根据给定的部门id下载某个部门下的所有联系人
	 */
	public void downLoadAssignDepEmployeData(final String depId,
			final String title) {
		if (mDialog == null) {
			mDialog = new ProgressDialog(getActivity());
		}
		mDialog.setMessage(StringUtils.getResString(R.string.downloading));
		// Not cancelable, so the user waits until the task dismisses it.
		mDialog.setCancelable(false);
		NetWorkTask task = new NetWorkTask(getActivity(),
				new BaseNetWorkTask.NetWorkTaskListener() {

					@Override
					public void showLoadingDialog() {
						if (!mDialog.isShowing()) {
							mDialog.show();
						}
					}

					@Override
					public void loadSuccess(byte[] data, String loadTag,
							String requestTag) {
						String dataString = new String(data);
						try {
							String decode = Des3.decode(dataString);
							onDownLoadSomeDepartmentComplete(decode, title,
									depId);
						} catch (Exception e) {
							e.printStackTrace();
							// A decode or parse exception is reported with the same toast as a
							// network failure.
							Toast.makeText(getAttachActivity(),
									R.string.download_failed_new, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void loadFaild(String errorInfor) {
						Toast.makeText(getAttachActivity(),
								R.string.download_failed_new, Toast.LENGTH_SHORT).show();
					}

					@Override
					public boolean isSig() {
						return true;
					}

					@Override
					public String getUrl() {
						return getMeOpenHost() + "/mobile/getuser";
					}

					@Override
					public HashMap<String, Object> getLoadParams() {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("uid", getDesAccount());
						map.put("deptid", depId);
						map.put("type", "down");
						return map;
					}

					@Override
					public HashMap<String, Object> getLoadMoreParms() {
						return null;
					}

					@Override
					public HashMap<String, String> getHeaders() {
						HashMap<String, String> header = new HashMap<String, String>();
						header.put("random", "0");
						return header;
					}

					@Override
					public void disMissLoadingDialog() {
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
					}
				});
		task.post();
	}

	/**
	 * 点击部门的时候，下载成功后的回调
	 */
	void onDownLoadSomeDepartmentComplete(String jsonString, String title,
			String depId) {
		if (!StringUtils.isEmpty(jsonString)) {
			Json json = new Json(jsonString);
			String time = json.getString("time");
			Json[] jsonArr = json.getJsonArray("user");
			parseSomeDepartmentEmployArr(time, jsonArr, title, depId);
		}
	}

	/**
	 * 将某个部门下的员工返回json转换为实体，保存数据库，并且刷新
	 */
	void parseSomeDepartmentEmployArr(String time, Json[] jsons, String title,
			String depId) {
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		// Starts a new list, so the previous contacts disappear from the adapter even when this
		// department turns out empty.
		contactsDataSource = new ArrayList<ContactsModle>();
		if (jsons == null || jsons.length == 0) {// 返回数据为空的处理
			Toast.makeText(getActivity(), R.string.department_no_personnel_infor, Toast.LENGTH_SHORT)
					.show();
			getAttachActivity().setTitleText(title);
			adapter.reSetDataSource(contactsDataSource);
			return;
		}
		for (Json userJson : jsons) {
			String userAccount = userJson.getString("account");
			String departId = userJson.getString("deptid");
			String userName = userJson.getString("username");
			String mobile = userJson.getString("mobile");
			int state = userJson.getInt("state");
			String userNameQuanPin = CnToSpell.getFullSpell(userName);
			String userNameJianPin = CnToSpell.getFirstSpell(userName);
			boolean haveUserNameInDb = MeContactsUtils
					.isHaveContactWithUserAccount(getActivity(), userAccount);
			if (state == 3) {
				MeContactsUtils.deleteContactWithUserAccount(getActivity(),
						userAccount);
			}
			// Users not in state 3 are inserted only when their account is unknown, but they are
			// listed either way, so stored users still appear without being rewritten.
			if (state != 3 && !haveUserNameInDb) {
				ContentValues values = new ContentValues();

				values.put(ContactsColumnModel.userAccount, userAccount);
				values.put(ContactsColumnModel.userName, userName);
				values.put(ContactsColumnModel.minimumDepartmentId, departId);
				values.put(ContactsColumnModel.pinyin, userNameQuanPin);
				values.put(ContactsColumnModel.userNameJianPin, userNameJianPin);
				values.put(ContactsColumnModel.mobile, mobile);
				values.put(ContactsColumnModel.createTime, time);
				valuesList.add(values);
			}
			if (state != 3) {
				ContactsModle modle = new ContactsModle();
				modle.setUserAccount(userAccount);
				modle.setDepId(departId);
				modle.setUserName(userName);
				modle.setUserMobile(mobile);
				// The sort letter comes from freshly computed pinyin, following the same A to Z or
				// "#" rule as parseContactsCursor.
				String sortString = userNameQuanPin.substring(0, 1)
						.toUpperCase(Locale.getDefault());
				if (sortString.matches("[A-Z]")) {
					modle.setSortLetter(sortString.toUpperCase(Locale
							.getDefault()));
				} else {
					modle.setSortLetter("#");
				}
				contactsDataSource.add(modle);
			}
		}

		MeContactsComparator comparator = new MeContactsComparator();
		Collections.sort(contactsDataSource, comparator);
		getAttachActivity().setTitleText(title);
		adapter.reSetDataSource(contactsDataSource);
		if (valuesList.size() > 0) {
			MeContactsUtils.bulkInsertContacts(getActivity(),
					MeContactsUtils.getUpdataContentValuesArr(valuesList));
		}
		// After the insert the department is flagged as downloaded and the whole department tree
		// is re-read, so the menu picks up the new flag.
		MeContactsUtils.upDataDepFlag(getActivity(), depId);
		parseQueryCursor(MeContactsUtils.queryAllDep(getActivity()),
				ContactsContentFragment.QUERY_DEP_TOKEN);
	}

	/**
	 * Lets another component show a list it has already queried; the context must be the
	 * ActivityContacts host when a title is given, and parseContactsCursor closes the cursor.
	 */
	public void reLoadContacts(Context context, String title, Cursor cursor) {
		if (!StringUtils.isBlank(title)) {
			((ActivityContacts) context).setTitleText(title);
		}
		parseContactsCursor(cursor);
	}

	/**
	 * Encodes the stored SIP id for the uid parameter; if Des3 throws, the exception is printed
	 * and null is returned and sent as the uid.
	 */
	String getDesAccount() {
		String userAccount = mConfig.getUserSipId("");
		String encoded = null;
		try {
			encoded = Des3.encode(userAccount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encoded;
	}

	/**
	 * Built from MeContants on every call, so a change to the server address or port applies to
	 * the next request.
	 */
	String getMeOpenHost() {
		return "http://" + MeContants.meServerIp + ":"
				+ MeContants.httpServerPort + "/MeOpen";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the search header; contact rows start at 1, so position 3 maps to data
		// index 2.
		if (position == 0) {
			return;
		}
		String userAccount = ((ContactsModle) adapter.getDataSources().get(position - 1))
				.getUserAccount();
		String depId = ((ContactsModle) adapter.getDataSources().get(position - 1)).getDepId();
		ActivityEmployeeDetail.toActivity(getActivity(), userAccount, depId);

	}

	/**
	 * Incremental sync: type "update" with the last stored time in the "random" header, reply
	 * handled by onUpdateContactsComplete. A network failure ends the refresh and shows a toast,
	 * while a decode exception is only printed.
	 */
	public void updateEmploye() {
		NetWorkTask task = new NetWorkTask(getActivity(),
				new BaseNetWorkTask.NetWorkTaskListener() {

					@Override
					public void showLoadingDialog() {

					}

					@Override
					public void loadSuccess(byte[] data, String loadTag,
							String requestTag) {
						String dataString = new String(data);
						try {
							String decode = Des3.decode(dataString);
							onUpdateContactsComplete(decode);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void loadFaild(String errorInfor) {
						mRefreshLayout.onRefreshingComplete();
						Toast.makeText(getActivity(), R.string.refresh_failure,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public boolean isSig() {
						return true;
					}

					@Override
					public String getUrl() {
						return getMeOpenHost() + "/mobile/getuser";
					}

					@Override
					public HashMap<String, Object> getLoadParams() {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("uid", getDesAccount());
						map.put("type", "update");
						map.put("deptid", "");
						return map;
					}

					@Override
					public HashMap<String, Object> getLoadMoreParms() {
						return null;
					}

					@Override
					public HashMap<String, String> getHeaders() {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("random",
								mConfig.getLastUpdataMinimumDepEmployeTime());
						return map;
					}

					@Override
					public void disMissLoadingDialog() {

					}
				});
		task.post();
	}

	/**
	 * The refresh ends before the reply is checked; only a result of "1" applies changes.
	 */
	void onUpdateContactsComplete(String jsonString) {
		mRefreshLayout.onRefreshingComplete();
		if (!StringUtils.isBlank(jsonString)) {
			Json json = new Json(jsonString);
			String result = json.getString("result");
			if (result.equals("1")) {
				String time = json.getString("time");
				Json[] jsonArr = json.getJsonArray("user");
				parseJsonArr(time, jsonArr);
			}
		}
	}

	/**
	 * An empty change list shows a toast, hides the hint and posts notice -1 when a layout id is
	 * configured; it returns before saving the time, so the stored baseline stays unchanged.
	 */
	void parseJsonArr(String time, Json[] jsons) {
		if (jsons == null || jsons.length == 0) {
			Toast.makeText(getActivity(), R.string.no_address_book_updates,
					Toast.LENGTH_SHORT).show();
			mContactsUpdataHintLayout.setVisibility(View.GONE);
			if (getAttachActivity().getMetaData() != null) {
				layoutId = getAttachActivity().getMetaData().getInt("layoutId",
						-1);
				if (layoutId != -1) {
					NoticeUtil.notice(layoutId, -1);
				}
			}
			return;
		}
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		for (Json json : jsons) {
			// State arrives as text and is parsed with Integer.valueOf.
			int statusCode = Integer.valueOf(json.getString("state"));
			String userAccount = json.getString("account");
			String depId = json.getString("deptid");
			String type = json.getString("type");
			String userName = json.getString("username");
			String userNameQuanPin = CnToSpell.getFullSpell(userName);
			String userNameJianPin = CnToSpell.getFirstSpell(userName);
			// States 1 and 2 first delete the contact and its detail and become 1. Example: an
			// account with state 2 is deleted, set to 1, the lookup below finds no row, and it is
			// queued for insertion.
			if (statusCode == 1 || statusCode == 2) {
				MeContactsUtils.deleteContactWithUserAccount(getActivity(),
						userAccount);
				MeContactsUtils.deleteContactDetailWithUserAccount(
						getAttachActivity(), userAccount);
				statusCode = 1;
			}
			boolean flag = MeContactsUtils.isHaveContactWithUserAccount(
					getActivity(), userAccount);
			// Matches the action to what is stored: an insert becomes an update when the account
			// exists, and an update becomes an insert when it does not.
			if (statusCode == 1 && flag) {
				statusCode = 2;
			} else if (statusCode == 2 && !flag) {
				statusCode = 1;
			}
			switch (statusCode) {
			case 1:
				ContentValues values = new ContentValues();
				values.put(ContactsColumnModel.userAccount, userAccount);
				values.put(ContactsColumnModel.userName, userName);
				values.put(ContactsColumnModel.minimumDepartmentId, depId);
				values.put("departmentType", type);
				values.put(ContactsColumnModel.mobile, json.getString("mobile"));
				values.put(ContactsColumnModel.pinyin, userNameQuanPin);
				values.put(ContactsColumnModel.userNameJianPin, userNameJianPin);
				values.put(ContactsColumnModel.createTime, time);
				valuesList.add(values);
				break;
			case 2:
				// Updates match rows by user name, not by account, and leave the mobile number
				// unchanged.
				ContentValues updateValues = new ContentValues();
				updateValues.put(ContactsColumnModel.userAccount, userAccount);
				updateValues.put(ContactsColumnModel.minimumDepartmentId, depId);
				updateValues.put(ContactsColumnModel.pinyin, userNameQuanPin);
				updateValues.put("departmentType", type);
				updateValues.put(ContactsColumnModel.userNameJianPin,
						userNameJianPin);
				updateValues.put(ContactsColumnModel.createTime,time);
				MeContactsUtils.updataContactsWithUserName(getActivity(),
						updateValues, userName);
				break;
			// State 3 removes both the contact and its detail; any other state is ignored.
			case 3:
				MeContactsUtils.deleteContactWithUserAccount(getActivity(),
						userAccount);
				MeContactsUtils.deleteContactDetailWithUserAccount(
						getAttachActivity(), userAccount);
				break;
			default:
				break;
			}
		}
		// 批量插入联系人数据库
		if (valuesList.size() > 0) {
			MeContactsUtils.bulkInsertContacts(getActivity(),
					MeContactsUtils.getUpdataContentValuesArr(valuesList));
		}
		// Saved only after the changes are applied, so the next check asks for changes after this
		// reply.
		mConfig.setLastUpdataMinimumDepEmployeTime(time);
		// 更新完毕后重置状态为 没有更新
		mContactsUpdataHintLayout.setVisibility(View.GONE);
		if (getAttachActivity().getMetaData() != null) {
			layoutId = getAttachActivity().getMetaData().getInt("layoutId", -1);
			if (layoutId != -1) {
				NoticeUtil.notice(layoutId, -1);
			}
		}

		// Re-reading the database shows inserts, updates and deletes together.
		parseQueryCursor(MeContactsUtils.queryAllContacts(getActivity()),
				ContactsContentFragment.QUERY_CONTACTS_TOKEN);
	}

	/**
	 * List row model; as an inner class each instance holds a reference to this fragment. The
	 * parse methods set sortLetter to a single letter A to Z or "#".
	 */
	public class ContactsModle {

		private String sortLetter;
		private String userName;
		private String userMobile;
		private String depId;
		private String userAccount;

		public String getDepId() {
			return depId;
		}

		public void setDepId(String depId) {
			this.depId = depId;
		}

		public String getUserMobile() {
			return userMobile;
		}

		public void setUserMobile(String userMobile) {
			this.userMobile = userMobile;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getSortLetter() {
			return sortLetter;
		}

		public void setSortLetter(String sortLetter) {
			this.sortLetter = sortLetter;
		}

		public String getUserAccount() {
			return userAccount;
		}

		public void setUserAccount(String userAccount) {
			this.userAccount = userAccount;
		}
	}

	public UltraMeApplication getUltraApp() {
		return (UltraMeApplication) getUltraApplication();
	}

	/**
	 * Needs an attached activity whose Application is an UltraApplocationWapper; getUltraApp then
	 * casts the wrapped app to UltraMeApplication.
	 */
	public final AndroidUltraApplication getUltraApplication() {
		return ((UltraApplocationWapper) getActivity().getApplication())
				.getApp();
	}

	/**
	 * Shows a one-button dialog; pressing it opens the login screen and finishes the host. Each
	 * step calls getActivity(), so the fragment must still be attached when the callback fires.
	 */
	@Override
	public void onCaBootTokenAfterTime() {
		CustomDialog customDialog = new CustomDialog(getActivity(), 1);
		customDialog.setTitle(StringUtils.getResString(R.string.prompt));
		customDialog.setContent(StringUtils
				.getResString(R.string.prompt_exception));
		customDialog.setOnOneBtnClickListener(new CustomDialog.OneBtnClickListener() {

			@Override
			public void onClickBtn() {
				Intent i = new Intent(getActivity(), ActivityLogin.class);
				startActivity(i);
				getActivity().finish();
			}
		});
		// Shown through the activity's framework fragment manager, not the support one, with an
		// empty tag.
		customDialog.show(getActivity().getFragmentManager(), "");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in initBroadCast, which runs for each new view.
		getActivity().unregisterReceiver(mBroad);
	}

	@Override
	public void onDestroy() {
		// Removed before super.onDestroy so the token manager stops calling this fragment.
		getUltraApp().getTokenManager().removeOnCaBootTokenAfterTimeListener(this);
		super.onDestroy();
	}

	/**
	 * Flag 1 with ActivityMore "deleteContacts" clears the list and department tree, shows the
	 * host's dialog and calls reload. Any other flag reads ContactsMenuFragment;
	 * "orgDownLoadComplete" marks the starting department as downloaded, which is the user's
	 * minimum department above 5000 employees and department "1" otherwise, then asks the menu to
	 * query departments again.
	 */
	public class ContactsBroad extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			if (intent.getIntExtra("flag", 0) == 1) {
				String ActivityMore = intent.getStringExtra("ActivityMore");
				if (ActivityMore.equals("deleteContacts")) {
					// Same dialog id that handleDownLoadAllEmployes dismisses once a download
					// finishes.
					getAttachActivity().showDialog(524289);
					ArrayList<ContactsModle> arrayList = new ArrayList<ContactsModle>();
					ArrayList<OrgBean> list = new ArrayList<OrgBean>();
					adapter.reSetDataSource(arrayList);
					ActivityContacts.mContactsMenuFragment.setOrgData(list);
					// With both tables empty, reload starts fresh downloads of contacts and
					// departments.
					reload();
				}
			} else {
				String ContactsMenuFragment = intent
						.getStringExtra("ContactsMenuFragment");
				if (ContactsMenuFragment.equals("orgDownLoadComplete")) {
					if (meContactsCount > 5000) {
						MeContactsUtils.upDataDepFlag(getActivity(),
								mConfig.getMyMinimunDepartmentId());
					} else {
						MeContactsUtils.upDataDepFlag(getActivity(), "1");
					}
					getAttachActivity().getMenuFragment().queryDep();
				}
			}
		}
	}

}
