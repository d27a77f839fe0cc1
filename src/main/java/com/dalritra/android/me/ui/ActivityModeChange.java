/*
 * Shows the mode names as a single-choice list with the saved mode checked; a tap on a different
 * mode saves it and starts ActivityMain2 with the activities above it cleared, so the main screen
 * is rebuilt for the new mode. The list position is the stored mode value.
 */
package com.dalritra.android.me.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ry.R;

/**
 * Picks the display mode from R.array.mode and saves it. The main screen builds its tabs from the
 * mode (R.array.modeKey), so a new mode restarts it.
 */
public class ActivityModeChange extends BaseActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_mode_change);
		ListView list = (ListView) findViewById(R.id.mode_list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.mode)));
		// Works because mode values are the positions in R.array.mode, starting at 0.
		list.setItemChecked(getUltraApp().getConfig().getMode(), true);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// RESULT_OK is set even when the current mode is tapped and nothing changes.
		setResult(RESULT_OK);
		if (position != getUltraApp().getConfig().getMode()) {
			getUltraApp().getConfig().setMode(position);
			Intent main = new Intent(this, ActivityMain2.class);
			// CLEAR_TOP removes the activities above an existing ActivityMain2 rather than
			// stacking a second one on top.
			main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(main);
		}
		finish();
	}

	@Override
	public void onCaBootTokenAfterTime() {
		createOneButtonDialog(this, ActivityLogin.class);
	}
}
