/*
 * Opens an imkit group conversation for the gid and gname extras and titles the action bar with
 * gname. It also adds a tappable icon that opens ActivityGroupInformation with the same two
 * extras. The back button finishes the activity.
 */
package com.dalritra.android.me.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dalritra.android.me.ry.R;

import io.rong.imkit.view.ActionBar;

public class ActivityActionBarFragment3  extends FragmentActivity {
  	private ActionBar mActionBar;
  	
  	private String gname;
  	private String gid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		gid = intent.getStringExtra("gid");
		gname = intent.getStringExtra("gname");
		// As with the private chat, the group conversation URI is set on the intent before the
		// layout is inflated.
		getIntent().setData(Uri.parse("rong://io.rong.imkit.demo").buildUpon().
				appendPath("conversation").appendPath("group")
				.appendQueryParameter("targetId", gid)
				.appendQueryParameter("title", gname).build());
		setContentView(R.layout.activity_test2_fragment);
		mActionBar = (ActionBar) findViewById(io.rong.imkit.R.id.rc_actionbar);
		mActionBar.getTitleTextView().setText(gname);
		mActionBar.setOnBackClick(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// The root of the inflated layout must be an ImageView, or this cast throws; attachToRoot
		// is false so that addView below does the attaching.
		ImageView mImageView = (ImageView) LayoutInflater.from(ActivityActionBarFragment3.this).inflate(
		net.sqlcipher.R.layout.main, mActionBar, false);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent mIntent = new Intent(ActivityActionBarFragment3.this, ActivityGroupInformation.class);
				mIntent.putExtra("gid", gid);
				mIntent.putExtra("gname", gname);
				startActivity(mIntent);
			}
		});

		// The icon is added after the back handler is set, appended to the action bar's existing
		// children.
		mActionBar.addView(mImageView);
	}

}
