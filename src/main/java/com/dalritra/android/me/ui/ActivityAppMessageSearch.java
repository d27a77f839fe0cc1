/*
 * Searches the stored app message history as the user types. Each text change stores the trimmed,
 * lower-cased key, refills modelList from the database and refreshes the list adapter, which
 * shares that Vector. Only keys that contain Chinese characters query the database; blank keys and
 * other keys leave the list empty. The clear button empties the field, which runs the same
 * text-change path, and the soft keyboard is shown once creation has finished.
 */
package com.dalritra.android.me.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.app.AppAction;
import com.dalritra.android.me.app.AppActionController;
import com.dalritra.android.me.app.AppMessage;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.AppMessageSearchAdapter;
import com.dalritra.android.util.StringUtils;

import dalrevo.tools.Tools;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

public class ActivityAppMessageSearch extends BaseActivity implements AdapterView.OnItemClickListener{

    private ListView listView;
    private AppMessageSearchAdapter adapter;
    private EditText searchInput;
    private Button btn_exit;
    /**
     * Starts empty, so there are no results until the first edit.
     */
    private String searchKey = "";
    private Vector<AppMessage> modelList = new Vector<AppMessage>();
    private Button btn_clear_text;

    @Override
    protected void proformCreate(Bundle savedInstanceState) {
        super.proformCreate(savedInstanceState);
        setContentView(R.layout.activity_appmessage_search);

        searchInput = (EditText) findViewById(R.id.et_search_keyword);
        btn_clear_text = (Button)findViewById(R.id.btn_clear_text);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                searchKey = s.toString().trim().toLowerCase();
                proformSearch();
                // The clear button's visibility follows the raw text, not the trimmed key, so
                // whitespace alone still shows it.
                if(s.toString().length()>0){
                    btn_clear_text.setVisibility(View.VISIBLE);
                }else{
                    btn_clear_text.setVisibility(View.GONE);
                }
            }
        });
        btn_clear_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        
        listView = (ListView) findViewById(R.id.contactsList);
        // Every action callback is empty, so action outcomes reported by the adapter are not
        // handled on this screen.
        adapter = new AppMessageSearchAdapter(modelList, getUltraApp().getAppSessionManager(), ActivityAppMessageSearch.this, new AppActionController.AppActionListener() {

            @Override
            public void onActionSuccess(AppAction appAction) {
            }

            @Override
            public void onActionLocationStart() {
            }

            @Override
            public void onActionLocationFail(AppAction appAction) {
            }

            @Override
            public void onActionFail(AppAction appAction) {
            }

            @Override
            public void onActionConcel() {
            }
        });
        btn_exit = (Button)findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityAppMessageSearch.this.finish();
            }
        });
        listView.setAdapter(adapter);
    }

    protected void proformSearch() {
        loadItems();
        adapter.notifyDataSetChanged();
    }

    private void loadItems() {
        // Cleared first so that each search, including a blank one, replaces the previous results
        // instead of adding to them.
        modelList.clear();
        // 全文检索：只有含中文的关键字才进行搜索。

        if (StringUtils.isBlank(searchKey)) {// 空字符串，不搜索

        } else {
            if(StringUtils.isContainChinese(searchKey)) {// 含有中文
                try {
                    // The key's bytes in the default charset are decoded again as UTF-8; on
                    // Android the default charset is UTF-8, so the text comes back unchanged.
                    searchKey = new String(searchKey.getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The session manager is passed through to the database query; tmpList must be
                // non-null, since addAll throws on null.
                List<AppMessage> tmpList = MeDbReq.getInstence(
                        ActivityAppMessageSearch.this)
                        .loadHistoryAppMessageListBySearch(searchKey,
                        getUltraApp().getAppSessionManager());
                modelList.addAll(tmpList);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after creation has finished, so searchInput already exists when the keyboard is
        // requested for it.
        super.onPostCreate(savedInstanceState);
        Tools.show_softkey(this, searchInput);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    @Override
    public void onCaBootTokenAfterTime() {
        createOneButtonDialog(this, ActivityLogin.class);
    }
}
