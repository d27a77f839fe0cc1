/*
 * Reads the cached app list of the last logged-in account, keeps only entries whose action
 * launches another Android package, and shows them in a grid, marking the name of any that is not
 * installed. Two vectors, modelList and installed, are filled together, so one grid position
 * indexes both. The installed flag is computed once at load. A tap on an installed app resolves
 * its action and sends the resulting intent to ActivityGetSubToken; otherwise the store app is
 * opened.
 */
package com.dalritra.android.me.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.app.AppAction;
import com.dalritra.android.me.app.AppActionException;
import com.dalritra.android.me.app.AppSession;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.app.LightAppSession;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.im.Receivable;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.GridAppServiceAdapter;
import com.dalritra.android.util.CacheUtil;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.widget.ListEmptyView;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All native apps of the user's app list, installed or not (the app tabs show only installed ones):
 * an installed one opens through ActivityGetSubToken, a missing one opens the app store to get it.
 */
public class ActivityAllMeApp extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Shared with the grid adapter; it is filled before the adapter is set and not changed
	 * afterwards.
	 */
	private Vector<Receivable> modelList = new Vector<Receivable>();
	/**
	 * Same length and order as modelList: entry i tells whether app i was found on the device at
	 * load time.
	 */
	private Vector<Boolean> installed = new Vector<Boolean>();
	private ListEmptyView listEmptyView;

	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_all_app);
		GridView grid = (GridView) findViewById(R.id.contactsList);
		listEmptyView = (ListEmptyView) findViewById(R.id.listview_empty);
		listEmptyView.setEmptyText(R.string.app_empty_label);
		listEmptyView.setEmptyImage(R.drawable.pageicon_empty);
		loadData();
		grid.setAdapter(new GridAppServiceAdapter(modelList, this));
		grid.setOnItemClickListener(this);
	}

	/** Native apps (native or callapp type, callapp action with a package) of the cached app list. */
	private void loadData() {
		AppSessionManager manager = getUltraApp().getAppSessionManager();
		// The key is the account plus "_applist"; with nothing cached the body is an empty array
		// and the empty view is shown.
		String json = CacheUtil.getCacheStr(MeContants.LastLoginAccount + "_applist");
		try {
			// A cached object without a "body" array gives null, which the loop condition treats
			// as no entries.
			JSONArray body = json == null ? new JSONArray() : new JSONObject(json).optJSONArray("body");
			for (int i = 0; body != null && i < body.length(); i++) {
				JSONObject b = body.getJSONObject(i);
				// A JSONException here or anywhere in the loop ends loading; entries added before
				// it stay in the grid.
				AppAction action = b.isNull("action") ? null
						: AppAction.createAppActionFromJson(b.getJSONObject("action"), b.optString("appKey"));
				String type = b.optString("appType");
				if (!AppSession.KEY_appType_nativeApp.equals(type) && !AppSession.KEY_appType_nativeAppWithMsg.equals(type)
						&& !AppSession.KEY_appType_callapp.equals(type)) {
					continue;
				}
				// Entries with no action, another action type or no package name are skipped even
				// when the app type matches.
				if (action == null || !AppAction.ActionType_callapp.equals(action.getActionType())
						|| StringUtils.isBlank(action.getActionParam("package"))) {
					continue;
				}
				// Checked only here, so installing or removing the app while this screen is open
				// changes neither its label nor its tap until the screen is created again.
				boolean has = manager.hasNativeApp(action.getActionParam("package"), action.getActionParam("activity"));
				LightAppSession app = new LightAppSession(manager);
				app.setAppKey(b.optString("appKey"));
				app.setAppType(type);
				app.setDestName(has ? b.optString("appName")
						: b.optString("appName") + StringUtils.getResString(R.string.app_not_installed));
				app.setIconPath(b.optString("appLogo", null));
				app.setAppAction(action);
				modelList.add(app);
				installed.add(has);
			}
		} catch (JSONException e) {
			DebugUtil.e(e);
		}
		// Runs after the try, so a parse failure partway still shows whatever was collected, or
		// the empty view if nothing was.
		if (modelList.isEmpty()) {
			listEmptyView.showEmpty();
		} else {
			listEmptyView.hide();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LightAppSession app = (LightAppSession) modelList.get(position);
		// Relies on installed and modelList staying aligned position for position.
		if (installed.get(position)) {
			try {
				// A null intent means the action gave nothing to launch and the tap does nothing.
				Intent intent = getUltraApp().getAppSessionManager().proformAction(app.getAppAction(), null);
				if (intent != null) {
					// setClass replaces any target the action set, so each launch goes through
					// ActivityGetSubToken carrying the action's extras.
					intent.setClass(this, ActivityGetSubToken.class);
					startActivity(intent);
				}
			} catch (AppActionException e) {
				DebugUtil.e(e);
			}
		} else {
			Intent intent = new Intent();
			intent.setClassName(MeContants.APPSTORE_PKG, MeContants.APPSTORE_ACT);
			startActivity(intent);
		}
	}

	@Override
	public void onCaBootTokenAfterTime() {
		createOneButtonDialog(this, ActivityLogin.class);
	}
}
