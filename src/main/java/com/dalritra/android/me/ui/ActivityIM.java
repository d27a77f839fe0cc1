package com.dalritra.android.me.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.im.RongCloudAssortMessageManager;
import com.dalritra.android.me.im.Session;

/**
 * The chat screen as the session tab and the searches name it (extras sipId, isGroup): it opens
 * the chat screens of the session list, ActivityActionBarFragment for a person and
 * ActivityActionBarFragment3 for a group, with their extras, and closes. A session whose
 * conversation type is "3" is a group even when isGroup is not given.
 */
public class ActivityIM extends BaseActivity {

	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		String sipId = getIntent().getStringExtra("sipId");
		RongCloudAssortMessageManager im = RongCloudAssortMessageManager.getInstance(getUltraApp());
		Session session = sipId == null ? null : getUltraApp().getSessionManager().getSessionList().get(sipId);
		Intent intent;
		if (getIntent().getBooleanExtra("isGroup", false)
				|| (session != null && "3".equals(session.getConversationType()))) {
			intent = new Intent(this, ActivityActionBarFragment3.class);
			intent.putExtra("gid", sipId);
			intent.putExtra("gname", im.getGroups().get(sipId));
		} else {
			intent = new Intent(this, ActivityActionBarFragment.class);
			intent.putExtra("sipId", sipId);
			intent.putExtra("sName", im.getPrivates().get(sipId));
		}
		startActivity(intent);
		finish();
	}

	/** This screen only hands over to the chat screen and is gone. */
	@Override
	public void onCaBootTokenAfterTime() {
	}
}
