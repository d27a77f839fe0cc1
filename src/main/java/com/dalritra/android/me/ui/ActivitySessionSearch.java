/*
 * Shows a search screen that filters the user's chat sessions and app sessions by destination name
 * as the user types, and opens the chosen one. Each text change stores a trimmed, lower-cased key
 * and calls proformSearch, which rebuilds the shared items vector in place through loadItems and
 * then tells the adapter to redraw. Because the ListView adapter wraps that same vector, results
 * appear only after the notify call that follows each rebuild. A click on a result starts the
 * matching chat or app screen and then closes this search screen.
 */
package com.dalritra.android.me.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalritra.android.me.app.AppAction;
import com.dalritra.android.me.app.AppActionException;
import com.dalritra.android.me.app.LightAppSession;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.im.Receivable;
import com.dalritra.android.me.im.Session;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.ReceiveableAdapter;
import com.dalritra.android.util.StringUtils;

import dalrevo.tools.Tools;

import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

public class ActivitySessionSearch extends BaseActivity {

    private EditText searchInput;
    private Button btn_exit;
    private Button btn_clear_text;
    private ListView listView;
    private String searchKey = "";
    /**
     * Owned by this activity but read by the adapter, so it is cleared and refilled rather than
     * replaced, keeping the adapter pointed at the live list.
     */
    private Vector<Receivable> items = new Vector<Receivable>();
    private ReceiveableAdapter adapter;

    @Override
    protected void proformCreate(Bundle savedInstanceState) {
        super.proformCreate(savedInstanceState);
        setContentView(R.layout.activity_addrbook_search);

        searchInput = (EditText) findViewById(R.id.et_search_keyword);
        btn_clear_text = (Button) findViewById(R.id.btn_clear_text);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // Lower-casing here pairs with the lower-cased names in loadItems, so a key of
                // "Ann" matches a name "joANNa".
                searchKey = s.toString().trim().toLowerCase();
                proformSearch();
                // Visibility uses the untrimmed text, so a key of only spaces still shows the
                // clear button even though it trims to empty.
                if (s.toString().length() > 0) {
                    btn_clear_text.setVisibility(View.VISIBLE);
                } else {
                    btn_clear_text.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        btn_clear_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged again, which empties the result list and
                // hides this button.
                searchInput.setText("");
            }
        });
        btn_exit = (Button) findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.contactsList);
        adapter = new ReceiveableAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(sessionItemClickListener);
    }

    /**
     * Must run on the UI thread, since notifyDataSetChanged follows the in-place rebuild of the
     * adapter's backing list.
     */
    protected void proformSearch() {
        loadItems();
        adapter.notifyDataSetChanged();
    }

    private void loadItems() {
        // Cleared first so a blank key leaves an empty list instead of stale matches.
        items.clear();
        if (!StringUtils.isBlank(searchKey)) {

            Iterator<Session> lite = getUltraApp().getSessionManager().getSessionList().values().iterator();
            while (lite.hasNext()) {
                Session s = lite.next();
                // Skips sessions that are empty and have no last message, so only conversations
                // with content can match.
                if (!s.isEmpty() || !StringUtils.isBlank(s.getLastMsg())) {
                    if (s.getDestName() != null && s.getDestName().toLowerCase().contains(searchKey)) {
                        items.add(s);
                    }
                }
            }
            ListIterator<LightAppSession> appIterator = getUltraApp().getAppSessionManager().getAppServiceList().listIterator();
            while (appIterator.hasNext()) {
                LightAppSession s = appIterator.next();
                if (s.getDestName().toLowerCase().contains(searchKey)) {
                    items.add(s);
                }
            }
            // Orders chat and app sessions together by Receivable's natural ordering, so the two
            // sources are mixed rather than listed one after the other.
            Collections.sort(items);
        }

    }

    private AdapterView.OnItemClickListener sessionItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Receivable obj = (Receivable) parent.getAdapter().getItem(position);
            if (obj instanceof Session) {
                Session session = (Session) obj;
                Intent intent = new Intent(ActivitySessionSearch.this, ActivityIM.class);
                intent.putExtra("sipId", session.getSipId());
                int type = session.getType();
                // A session type of 1 opens the chat as a group chat.
                if (type == 1) {
                    intent.putExtra("isGroup", true);
                }
                startActivity(intent);
            } else if (obj instanceof LightAppSession) {
                LightAppSession appService = (LightAppSession) obj;
                AppAction action;
                try {
                    if ("callapp".equals(appService.getAppType())) {
                        action = appService.getAppAction();
                        if (action != null) {
                            Intent intent = getUltraApp().getAppSessionManager().proformAction(action, null);
                            // The intent built from the app action is retargeted to
                            // ActivityGetSubToken, and nothing is started when the manager returns
                            // null.
                            if (intent != null) startActivity(intent.setClass(ActivitySessionSearch.this, ActivityGetSubToken.class));
                        }
                    } else {
                        Intent intent = new Intent(ActivitySessionSearch.this, ActivityServiceIM.class);
                        intent.putExtra("appKey", appService.getAppKey());
                        startActivity(intent);
                    }
                } catch (AppActionException e) {
                    // A failed app action is only printed, so the click ends with no new screen.
                    e.printStackTrace();
                }
            }
            // Runs on every click, including when no activity was started, so the search screen
            // always closes.
            finish();
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Done after creation finishes so the search field exists and can take the soft keyboard
        // at once.
        Tools.show_softkey(this, searchInput);
    }

    @Override
    public void onCaBootTokenAfterTime() {
        // Reacts to the timed token callback by showing a one-button dialog targeting the login
        // screen.
        this.createOneButtonDialog(this, ActivityLogin.class);
    }

}
