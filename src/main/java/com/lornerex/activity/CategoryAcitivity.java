/*
 * Loads the category list off the main thread and fills a ListView with the category names once
 * the list arrives. The background task posts its result as message 1 to a handler on the main
 * thread. That handler hides the progress bar, then either shows a no-network toast for a null
 * result or keeps the list in categories and builds the adapter. Row taps index into that same
 * list, so names and categories stay in one order.
 */
package com.lornerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lornerex.R;
import com.lornerex.domain.CategoryInfo;
import com.lornerex.netutil.ThreadPoolUtils;
import com.lornerex.service.HListServiceImp;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's categories (NAPP007); a tap opens CatDetailActivity with the category's "catvalue".
 */
public class CategoryAcitivity extends Activity {

	private ListView lv;
	private List<CategoryInfo> categories;
	private HListServiceImp imp = new HListServiceImp();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		lv = (ListView) findViewById(R.id.lv_cat);
		findViewById(R.id.backcat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(CategoryAcitivity.this, CatDetailActivity.class);
				intent.putExtra("catvalue", categories.get(position).getCategoryValue());
				startActivity(intent);
			}
		});
		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				// The handler field is set by its initializer while the activity is constructed,
				// before onCreate runs, so it is ready here. A Handler built with no looper binds
				// to the constructing thread, so handleMessage runs on the main thread.
				handler.sendMessage(handler.obtainMessage(1, imp.getCate(getApplicationContext())));
			}
		});
	}

	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			findViewById(R.id.loadingBarcat1).setVisibility(View.GONE);
			if (msg.obj == null) {
				Toast.makeText(getApplicationContext(), R.string.netNoConnection, Toast.LENGTH_SHORT).show();
				return;
			}
			// Until this line categories is null, but no rows exist before the adapter is set
			// below, so no click can reach it earlier.
			categories = (List<CategoryInfo>) msg.obj;
			List<String> names = new ArrayList<String>();
			for (CategoryInfo info : categories) {
				names.add(info.getCategoryName());
			}
			lv.setAdapter(new ArrayAdapter<String>(CategoryAcitivity.this, R.layout.item_cat,
					R.id.catname, names));
		}
	};
}
