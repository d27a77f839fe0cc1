package com.dalritra.android.me.ui.adapter;

import android.app.Activity;

import com.dalritra.android.me.im.Receivable;
import com.dalritra.android.me.im.Session;

import java.util.Vector;

/** The session rows of ReceiveableAdapter, for a list that holds only sessions. */
public class SessionAdapter extends ReceiveableAdapter {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SessionAdapter(Vector<Session> modelList, Activity context) {
		// The adapter only reads the list, and every Session is a Receivable.
		super(context, (Vector<Receivable>) (Vector) modelList);
	}
}
