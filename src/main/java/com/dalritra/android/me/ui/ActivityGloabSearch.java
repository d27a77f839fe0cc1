/*
 * Runs a global search screen over the app's light-app sessions. Each edit of the input stores a
 * trimmed, lowercased key. The screen then clears and refills the result lists and refreshes one
 * two-section adapter. Matches come from two session-manager lists, compared by substring on the
 * lowercased destination name, and are then sorted. A tap is routed by the item's type: it opens
 * an IM chat, an app-service chat or a callapp action, and then closes the screen.
 */
package com.dalritra.android.me.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.app.AppAction;
import com.dalritra.android.me.app.AppActionException;
import com.dalritra.android.me.app.LightAppSession;
import com.dalritra.android.me.app.Searchable;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.im.Employee;
import com.dalritra.android.me.im.EnterpriseBookManager;
import com.dalritra.android.me.im.Receivable;
import com.dalritra.android.me.im.Session;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.ReceiveableAdapter;
import com.dalritra.android.me.ui.adapter.SearchableAdapter;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.util.TwoTypeAdapter;

import dalrevo.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * 全局搜索
 */
public class ActivityGloabSearch extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String FORMAT = "^[a-z,A-Z].*$";

	/**
	 * Starts empty, so loadItems returns with empty lists until the user types something that is
	 * not blank.
	 */
	private String searchKey = "";

	private	EditText	searchInput;
	private Button		btn_clear_text;
	private Button		btn_exit;
	/**
	 * These lists are handed to the section adapters in proformCreate and are refilled in place by
	 * loadItems, not reassigned.
	 */
	private List<Searchable>	searchableItems = new ArrayList<Searchable>();
	private Vector<Receivable> receiveableItems = new Vector<Receivable>();
	private ListView	listView;
	/**
	 * Combined adapter that shows both sections under their titles; the ListView uses only this
	 * one.
	 */
	private TwoTypeAdapter adapter;
	private ReceiveableAdapter receiveableAdapter;
	private SearchableAdapter searchableAdapter;

	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_addrbook_search);

		searchInput = (EditText) findViewById(R.id.et_search_keyword);
		btn_clear_text = (Button) findViewById(R.id.btn_clear_text);
		btn_exit = (Button) findViewById(R.id.btn_exit);
		btn_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence key, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence key, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable edit) {
				// Trimming and lowercasing make the match case-insensitive against the lowercased
				// destination names; for example "  Mail " becomes "mail".
				searchKey =edit.toString().trim().toLowerCase();
				proformSearch();
				// This checks the untrimmed text, so input of only spaces shows the clear button
				// even though the search finds nothing.
				if (edit.toString().length() > 0) {
					btn_clear_text.setVisibility(View.VISIBLE);
				} else {
					btn_clear_text.setVisibility(View.GONE);
				}
			}
		});
		btn_clear_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which empties the results and hides
				// this button.
				ActivityGloabSearch.this.searchInput.setText("");

			}
		});

		searchableAdapter = new SearchableAdapter(this, searchableItems);
		receiveableAdapter = new ReceiveableAdapter(this, receiveableItems);

		// Titles and adapters are built in matching order, first the receivable section and then
		// the searchable one, so each title pairs with the adapter at the same index.
		List<String> titles = new ArrayList<String>();
		titles.add(StringUtils.getResString(R.string.applicationList));
		titles.add(StringUtils.getResString(R.string.tab_label_7));

		List<Adapter> adapters = new ArrayList<Adapter>();
		adapters.add(receiveableAdapter);
		adapters.add(searchableAdapter);
		adapter = new TwoTypeAdapter(this, titles, adapters,
				R.layout.list_search_title, R.id.sItemTitle);

		listView = (ListView) findViewById(R.id.contactsList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

	}

	protected void proformSearch() {
		// Reloads the lists before notifying, so the adapter redraws from the refilled data.
		loadItems();
		adapter.notifyDataSetChanged();
	}

	private void loadItems() {

		// Both lists are cleared before the blank check, so erasing the query also empties the
		// visible results.
		searchableItems.clear();
		receiveableItems.clear();
		if(StringUtils.isBlank(searchKey))return;
		boolean needDepartPermission = MeContants.NEED_Depart_Book_permission;
		Collections.sort(searchableItems);

		// Substring match on the lowercased name; for example the key "cal" matches a session
		// named "Calendar".
		for (ListIterator<LightAppSession> iter = this.getUltraApp().getAppSessionManager().getAllAppServiceList().listIterator(); iter.hasNext();) {

			LightAppSession s = iter.next();

			if (s.getDestName().toLowerCase().contains(searchKey)) {
				receiveableItems.add(s);
			}
		}

		// The schedule list is scanned after the full service list; a session that appears in both
		// is added twice.
		for (ListIterator<LightAppSession> iter = this.getUltraApp().getAppSessionManager().getScheduleAppList().listIterator(); iter.hasNext();) {

			LightAppSession s = iter.next();
			if (s.getDestName().toLowerCase().contains(searchKey)) {
				receiveableItems.add(s);
			}
		}
		// Uses Receivable's natural ordering, so the result order does not depend on which list an
		// item came from.
		Collections.sort(receiveableItems);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Opens the soft keyboard once the view exists, so the user can type at once.
		Tools.show_softkey(this, searchInput);
	}

	private void onSearchableClick(AdapterView<?> arg0, View arg1,
			int position, long id) {
		Object o = ((Adapter) arg0.getAdapter()).getItem(position);
		if (o instanceof Employee) {

			// For an Employee, the click is ignored and the screen stays open while the enterprise
			// address book is neither server-downloaded nor locally restored.
			if ((getUltraApp().getEnterpriseBookManager().getState() != EnterpriseBookManager.ADDRBOOK_STATE.AS_SERVER_DOWNLOADED) && (getUltraApp().getEnterpriseBookManager().getState() != EnterpriseBookManager.ADDRBOOK_STATE.AS_LOCAL_RESTORED)) {
				DebugUtil.e("loading addrbook so return.....");
				return;
			} else {

				final Employee emp = (Employee) listView.getItemAtPosition(position);
				if(emp==null)return;
			}
		}
		// Any non-Employee item, and a non-null Employee once the book is loaded, closes the
		// screen.
		finish();
	}

	private void onReceiveableClick(AdapterView<?> arg0, View arg1,
			int position, long id) {
		// The cast holds because onItemClick routes here only for Receivable items.
		Receivable o1 = (Receivable) ((Adapter) arg0.getAdapter()).getItem(position);
		if (o1 instanceof Session) {
			Session session = (Session) o1;
			Intent intent = new Intent(this, ActivityIM.class);
			intent.putExtra("sipId", session.getSipId());
			int sessionType = session.getType();
			// 群组会话
			if (sessionType == 1) {
				// Session type 1 is treated as a group conversation, so ActivityIM gets the
				// isGroup flag.
				intent.putExtra("isGroup", true);
			}
			startActivity(intent);
		} else if (o1 instanceof LightAppSession) {
			LightAppSession appService = (LightAppSession) o1;
			try {
				// A callapp runs its AppAction through the session manager, and the returned
				// intent is redirected to ActivityGetSubToken; a null action or a null intent
				// starts nothing.
				if ("callapp".equals(appService.getAppType())) {
					AppAction appAction = appService.getAppAction();
					if (null != appAction) {
						Intent intent = this.getUltraApp().getAppSessionManager().proformAction(appAction, null);
						if (intent != null) startActivity(intent.setClass(this, ActivityGetSubToken.class));
					}

				} else {
					Intent intent = new Intent(this, ActivityServiceIM.class);
					intent.putExtra("appKey", appService.getAppKey());
					startActivity(intent);
				}
			} catch (AppActionException e) {
				e.printStackTrace();
			}
		}
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// Uses the clicked view's adapter, which is the combined one, so the position indexes that
		// combined list.
		Adapter adapter = arg0.getAdapter();
		Object o = adapter.getItem(position);
		if (o instanceof Searchable) {
			onSearchableClick(arg0, arg1, position, id);
		} else if (o instanceof Receivable) {
			onReceiveableClick(arg0, arg1, position, id);
		}
	}

	@Override
	public void onCaBootTokenAfterTime() {
		// Shows a one-button dialog that leads to ActivityLogin.
		createOneButtonDialog(ActivityGloabSearch.this, ActivityLogin.class);
	}

}
