package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for the Baidu location SDK's com.baidu.location.LocationClient, which cannot be had here:
 * a small working replacement that hands on to Android's LocationManager. requestLocation() takes
 * the newest last-known fix of the enabled providers, or else waits up to 30 s for a new one, and
 * gives it to the listeners as a BDLocation (type 61 from GPS, 161 from other providers, 62 if no
 * fix came). The callback comes on the client's own thread, always after requestLocation() has
 * returned and the thread that called it has started to wait.
 */
public class LocationClient {

	private static final long FIX_TIMEOUT = 30 * 1000L;
	private static final long MIN_INTERVAL = 1000L;

	private final Context context;
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private HandlerThread thread;
	private Handler handler;
	private long lastRequest;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public synchronized void start() {
		if (thread == null) {
			thread = new HandlerThread("LocationClient");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
	}

	public synchronized void stop() {
		if (thread != null) {
			thread.quit();
			thread = null;
			handler = null;
		}
	}

	public synchronized boolean isStarted() {
		return thread != null;
	}

	/**
	 * Starts one location request: 0 accepted, 1 not started, 2 no listener, 6 less than 1 s after
	 * the previous request.
	 */
	public synchronized int requestLocation() {
		if (thread == null) {
			return 1;
		}
		if (listeners.isEmpty()) {
			return 2;
		}
		long now = SystemClock.elapsedRealtime();
		if (lastRequest != 0 && now - lastRequest < MIN_INTERVAL) {
			return 6;
		}
		lastRequest = now;
		final Thread caller = Thread.currentThread();
		final Handler h = handler;
		h.post(new Runnable() {
			public void run() {
				locate(caller, h);
			}
		});
		return 0;
	}

	private void locate(final Thread caller, final Handler h) {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location best = null;
			for (String p : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
			if (best != null) {
				deliver(caller, best);
				return;
			}
			final boolean[] done = { false };
			final LocationListener fix = new LocationListener() {
				public void onLocationChanged(Location location) {
					if (!done[0]) {
						done[0] = true;
						lm.removeUpdates(this);
						deliver(caller, location);
					}
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			for (String p : lm.getProviders(true)) {
				lm.requestLocationUpdates(p, 0, 0, fix, h.getLooper());
			}
			h.postDelayed(new Runnable() {
				public void run() {
					if (!done[0]) {
						done[0] = true;
						lm.removeUpdates(fix);
						deliver(caller, null);
					}
				}
			}, FIX_TIMEOUT);
		} catch (SecurityException e) {
			// no location permission: no fix
			deliver(caller, null);
		}
	}

	private void deliver(Thread caller, Location l) {
		// Not before the requesting thread waits for the answer.
		long end = SystemClock.uptimeMillis() + FIX_TIMEOUT;
		while (caller.isAlive() && caller.getState() == Thread.State.RUNNABLE && SystemClock.uptimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		BDLocation loc = new BDLocation();
		if (l != null) {
			loc.locType = LocationManager.GPS_PROVIDER.equals(l.getProvider()) ? BDLocation.TypeGpsLocation
					: BDLocation.TypeNetWorkLocation;
			loc.altitude = l.getAltitude();
			loc.longitude = l.getLongitude();
			loc.latitude = l.getLatitude();
			loc.radius = l.getAccuracy();
			loc.satelliteNumber = l.getExtras() == null ? 0 : l.getExtras().getInt("satellites");
			if ("all".equals(option.addrType) && Geocoder.isPresent()) {
				try {
					List<Address> found = new Geocoder(context).getFromLocation(l.getLatitude(), l.getLongitude(), 1);
					if (found != null && !found.isEmpty()) {
						Address a = found.get(0);
						loc.addrStr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
						loc.province = a.getAdminArea();
						loc.city = a.getLocality();
						loc.district = a.getSubLocality();
						loc.streetNumber = a.getSubThoroughfare();
					}
				} catch (Exception e) {
					// no address: the coordinates alone
				}
			}
		}
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(loc);
		}
	}
}
