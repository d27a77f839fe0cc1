/*
 * Drives the enterprise address book through its states. setState records the new state, posts the
 * watcher notification to the UI thread, and for the two start states launches background work
 * that calls setState again with the outcome, so one call gives two notifications. The terminal
 * states start no further work, which ends the chain. Each notification loop walks a copy of its
 * watcher list.
 */
package com.dalritra.android.me.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalritra.android.ca2.Des3;
import com.dalritra.android.me.Config;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.provider.ContactsColumnModel;
import com.dalritra.android.util.CnToSpell;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.Json;
import com.dalritra.android.util.MeContactsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The state of the enterprise address book (meContactsTable behind the contacts provider).
 * setState(AS_LOCAL_RESTORING) checks the local book in the background and ends in AS_LOCAL_RESTORED
 * or AS_LOCAL_RESTORE_FAILED; setState(AS_SERVER_DOWNLOADING_DIR) downloads the book
 * (/MeOpen/mobile/getuser, everyone or past the configured count the user's own department) into
 * the table and ends in AS_SERVER_DOWNLOADED or AS_SERVER_DOWNLOADING_FAILED. Every change is told
 * to the state watchers on the UI thread; a loaded book also to the book watchers.
 */
public class EnterpriseBookManager {

	public enum ADDRBOOK_STATE {
		AS_NONE, AS_LOCAL_RESTORING, AS_LOCAL_RESTORED, AS_LOCAL_RESTORE_FAILED,
		AS_SERVER_DOWNLOADING_DIR, AS_SERVER_DOWNLOADED, AS_SERVER_DOWNLOADING_FAILED
	}

	public interface IStateWatcher {
		void onAddrbookStateChange(ADDRBOOK_STATE ori, ADDRBOOK_STATE cur);
	}

	public interface EnterpriseBookWatcher {
		void onEnterpriseBookLoaded();
	}

	private final UltraMeApplication mApp;
	/**
	 * Volatile because setState runs on worker threads for the outcome states, while getState may
	 * be read from any thread.
	 */
	private volatile ADDRBOOK_STATE mState = ADDRBOOK_STATE.AS_NONE;
	private final List<IStateWatcher> mStateWatchers = new ArrayList<IStateWatcher>();
	private final List<EnterpriseBookWatcher> mBookWatchers = new ArrayList<EnterpriseBookWatcher>();

	public EnterpriseBookManager(UltraMeApplication app) {
		mApp = app;
	}

	public ADDRBOOK_STATE getState() {
		return mState;
	}

	public void setState(final ADDRBOOK_STATE state) {
		// The old state is captured before it is overwritten, so a watcher sees the transition,
		// e.g. AS_LOCAL_RESTORING to AS_LOCAL_RESTORED.
		final ADDRBOOK_STATE ori = mState;
		mState = state;
		mApp.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Iterating a copy lets a watcher remove itself inside its callback without a
				// ConcurrentModificationException.
				for (IStateWatcher w : new ArrayList<IStateWatcher>(mStateWatchers)) {
					w.onAddrbookStateChange(ori, state);
				}
				// Book watchers hear only the two success states, whether the book came from the
				// local table or from the server.
				if (state == ADDRBOOK_STATE.AS_LOCAL_RESTORED || state == ADDRBOOK_STATE.AS_SERVER_DOWNLOADED) {
					for (EnterpriseBookWatcher w : new ArrayList<EnterpriseBookWatcher>(mBookWatchers)) {
						w.onEnterpriseBookLoaded();
					}
				}
			}
		});
		if (state == ADDRBOOK_STATE.AS_LOCAL_RESTORING) {
			mApp.runOnOtherThread(new Runnable() {

				@Override
				public void run() {
					Cursor c = MeContactsUtils.queryAllContacts(mApp.getContext());
					// A null cursor or zero rows counts as no local book, giving
					// AS_LOCAL_RESTORE_FAILED.
					boolean found = c != null && c.getCount() > 0;
					if (c != null) {
						c.close();
					}
					setState(found ? ADDRBOOK_STATE.AS_LOCAL_RESTORED : ADDRBOOK_STATE.AS_LOCAL_RESTORE_FAILED);
				}
			});
		} else if (state == ADDRBOOK_STATE.AS_SERVER_DOWNLOADING_DIR) {
			mApp.runOnOtherThread(new Runnable() {

				@Override
				public void run() {
					// download does network and database work, so it runs on the other thread and
					// reports through setState.
					setState(download() ? ADDRBOOK_STATE.AS_SERVER_DOWNLOADED
							: ADDRBOOK_STATE.AS_SERVER_DOWNLOADING_FAILED);
				}
			});
		}
	}

	/** Downloads the book into meContactsTable unless the login did; false if the server gave no book. */
	private boolean download() {
		Context ctx = mApp.getContext();
		Config config = mApp.getConfig();
		// Set at the end of a successful download. While it is true, the server is not asked again
		// and the state still ends in AS_SERVER_DOWNLOADED.
		if (config.getIsHaveMeContactsData()) {
			return true;
		}
		try {
			String count = config.getContactsCount();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("uid", Des3.encode(config.getUserSipId("")));
			// For a count of "6000" only the user's own department is requested; for "300" or a
			// null count deptid is empty, which asks for everyone. A non-numeric count throws
			// NumberFormatException, caught below as a failure.
			params.put("deptid", count != null && Integer.valueOf(count) > 5000
					? config.getMyMinimunDepartmentId() : "");
			params.put("type", "down");
			HashMap<String, String> header = new HashMap<String, String>();
			header.put("random", "0");
			String body = HttpUtil.post("http://" + MeContants.meServerIp + ":" + MeContants.httpServerPort
					+ "/MeOpen/mobile/getuser", params, header, true);
			Json json = new Json(Des3.decode(body));
			Json[] users = json.getJsonArray("user");
			// A result other than "1", or no user array, fails without touching the table or the
			// flags.
			if (!"1".equals(json.getString("result")) || users == null) {
				return false;
			}
			String time = json.getString("time");
			ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
			for (Json u : users) {
				String account = u.getString("account");
				// A user with state 3 is deleted locally and gets no row.
				if (u.getInt("state") == 3) {
					MeContactsUtils.deleteContactWithUserAccount(ctx, account);
					continue;
				}
				ContentValues v = new ContentValues();
				v.put(ContactsColumnModel.userAccount, account);
				v.put(ContactsColumnModel.userName, u.getString("username"));
				v.put(ContactsColumnModel.minimumDepartmentId, u.getString("deptid"));
				v.put(ContactsColumnModel.pinyin, CnToSpell.getFullSpell(u.getString("username")));
				v.put(ContactsColumnModel.userNameJianPin, CnToSpell.getFirstSpell(u.getString("username")));
				v.put(ContactsColumnModel.mobile, u.getString("mobile"));
				v.put("departmentType", u.getString("type"));
				// Every row carries the server's time, and the same value is stored as the last
				// update time below.
				v.put(ContactsColumnModel.createTime, time);
				rows.add(v);
			}
			// Skips the insert when every entry was a deletion or the array was empty. The flags
			// are still set in that case.
			if (rows.size() > 0) {
				MeContactsUtils.bulkInsertContacts(ctx, MeContactsUtils.getUpdataContentValuesArr(rows));
			}
			config.setIsHaveMeContactsData(true);
			config.setLastUpdataMinimumDepEmployeTime(time);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void addStateWatcher(IStateWatcher watcher) {
		// Registering the same watcher twice is ignored, so it is never called twice per change.
		if (!mStateWatchers.contains(watcher)) {
			mStateWatchers.add(watcher);
		}
	}

	public void removeStateWatcher(IStateWatcher watcher) {
		mStateWatchers.remove(watcher);
	}

	public void addEnterpriseBookWatcher(EnterpriseBookWatcher watcher) {
		if (!mBookWatchers.contains(watcher)) {
			mBookWatchers.add(watcher);
		}
	}

	public void removeEnterpriseBookWatcher(EnterpriseBookWatcher watcher) {
		mBookWatchers.remove(watcher);
	}

	public void cleanWatcher() {
		mStateWatchers.clear();
		mBookWatchers.clear();
	}

	/** On logout: the book of this user is no longer loaded. */
	public void close() {
		// Resets the state directly: no watcher is told and no work starts.
		mState = ADDRBOOK_STATE.AS_NONE;
	}
}
