/*
 * Opens an imkit private conversation with the contact named by the sipId and sName extras, and
 * shows sName as the action bar title. The back button finishes the activity.
 */
package com.dalritra.android.me.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.dalritra.android.me.ry.R;

import io.rong.imkit.view.ActionBar;

public class ActivityActionBarFragment extends FragmentActivity {
  	private ActionBar mActionBar;
  	
  	private String sName;
  	private String sipId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent=getIntent();
		sipId = intent.getStringExtra("sipId");
		sName = intent.getStringExtra("sName");
		
		// The intent data is rewritten before setContentView, so the conversation URI with
		// targetId and title is already in place when the layout is inflated.
		getIntent().setData(Uri.parse("rong://io.rong.imkit.demo")
				.buildUpon()
				.appendPath("conversation")
				.appendPath("private")
				.appendQueryParameter("targetId", sipId)
				.appendQueryParameter("title", sName).build());
		setContentView(R.layout.activity_test2_fragment);
		mActionBar = (ActionBar) findViewById(io.rong.imkit.R.id.rc_actionbar);
		mActionBar.getTitleTextView().setText(sName);
		mActionBar.setOnBackClick(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	
	}

	
}
