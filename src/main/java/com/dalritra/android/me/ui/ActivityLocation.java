/*
 * Reads the last known location on a worker thread, turns it into a chat location message, and
 * hands it on the UI thread to the callback held by ActivityAllSession before closing. Any
 * exception while reading or parsing becomes a failure carrying a localized message.
 */
package com.dalritra.android.me.ui;

import android.os.Bundle;

import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.BaiduLocationUtil;

import io.rong.imkit.RongIM;
import io.rong.message.LocationMessage;

import java.util.Map;

/**
 * "Send location" of a chat: locates the device and answers the callback that the chat's
 * LocationProvider (ActivityAllSession) stored, with the point and its address, then closes.
 */
public class ActivityLocation extends BaseActivity {

	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		getUltraApp().runOnOtherThread(new Runnable() {
			public void run() {
				LocationMessage message = null;
				String error = null;
				try {
					// A missing key or non-numeric coordinate throws below, e.g. a null latitude
					// makes parseDouble fail, and the catch turns it into the failure text.
					Map<String, String> loc = getUltraApp().getLastLocation();
					String place = loc.get(BaiduLocationUtil.key_addrStr);
					message = LocationMessage.obtain(Double.parseDouble(loc.get(BaiduLocationUtil.key_latitude)),
							Double.parseDouble(loc.get(BaiduLocationUtil.key_longitude)),
							place == null || "null".equals(place) ? "" : place);
				} catch (Exception e) {
					error = getString(R.string.location_failed);
				}
				// Copied into finals so the UI-thread runnable can read them.
				final LocationMessage found = message;
				final String failure = error;
				runOnUiThread(new Runnable() {
					public void run() {
						RongIM.LocationProvider.LocationCallback callback = ActivityAllSession.getInstance()
								.getLastLocationCallback();
						// With no stored callback the result is dropped, but the screen still
						// finishes.
						if (callback != null) {
							if (found != null)
								callback.onSuccess(found);
							else
								callback.onFailure(failure);
						}
						finish();
					}
				});
			}
		});
	}

	@Override
	public void onCaBootTokenAfterTime() {
		createOneButtonDialog(this, ActivityLogin.class);
	}
}
