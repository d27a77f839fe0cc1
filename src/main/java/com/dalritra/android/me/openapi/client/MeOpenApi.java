/*
 * Binds to MeOpenService and forwards calls through a MeOpenBinderProxy. connect must run on the
 * main thread and moves state from DEF or DISCONNECT to CONNECTTING. The ServiceConnection
 * callbacks then set CONNECTED with a fresh proxy, or DISCONNECT with none, and tell the optional
 * listener. Every query method first checks for CONNECTED under stateLock and throws
 * MeOpenExctption otherwise. It then reads the proxy outside the lock.
 */
package com.dalritra.android.me.openapi.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dalritra.android.me.openapi.MeOpenService;

public class MeOpenApi {

	public static final String ME_OPEN_SERVICE = "com.dalritra.me.ry.openapi.ME_OPEN_SERVICE";
	
	public static final int DEF	     	 = 0x0000;
	public static final int CONNECTTING  = 0x0001;
	public static final int CONNECTED 	 = 0x0002;
	public static final int DISCONNECT 	 = 0x0003;
	
	private String appKey;
	private MeOpenBinderProxy mBinder;
	/**
	 * A boxed Integer compared with == against the int constants is unboxed, so the comparisons
	 * are by value.
	 */
	private Integer state = DEF;
	/**
	 * Guards state, mBinder and mContext between the calling thread and the connection callbacks.
	 */
	private final Object stateLock = new Object();
	private Context mContext;
	
	private ConntectListener conntectListener;
	
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	public void connect(Context context) throws MeOpenExctption {
		synchronized (stateLock) {
			// Only the main looper's thread may connect, because the ServiceConnection callbacks
			// that finish the connection are delivered on that thread.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new MeOpenExctption("must do it in main thread!!!!");
			}
			
			if (state == CONNECTED) {
				throw new MeOpenExctption("has inited!!!!");
			}
			if (state == CONNECTTING) {
				throw new MeOpenExctption("initing!!!!");
			}
			// State is set before bindService, so a second connect during the bind throws instead
			// of binding twice.
			state = CONNECTTING;
			mContext = context;
			// The explicit class targets the service in the caller's own package, and
			// BIND_AUTO_CREATE creates it if it is not running.
			mContext.bindService(new Intent(mContext, MeOpenService.class), 
					mRemoteConnection, Context.BIND_AUTO_CREATE);
		}		
	}
	
	public void setConntectListener(ConntectListener conntectListener) {
		this.conntectListener = conntectListener;
	}
	
	public ConntectListener getConntectListener() {
		return conntectListener;
	}
	
	public void disconnect() {
		synchronized (stateLock) {
			// A second disconnect does nothing because mContext is cleared. State changes only in
			// connect and in the connection callbacks.
			if (mContext != null) {
				mContext.unbindService(mRemoteConnection);
				mContext = null;
			}
		}
	}
	
	public String getSubToken(Context context) throws MeOpenExctption, RemoteException {
		synchronized (stateLock) {
			if (state != CONNECTED) {
				throw new MeOpenExctption("the service is not inited!!!!");
			}
		}
		// setAppKey must be called before a token is requested. The state is checked first, so an
		// unconnected client hears about that before a missing key.
		if (appKey == null) {
			throw new MeOpenExctption("appKey can't be null!!!!");
		}
		// If onServiceDisconnected cleared the proxy after the state check, the result is null
		// rather than an exception.
		MeOpenBinderProxy subTokenBinder = getBinder();
		String subToken = null;
		if (subTokenBinder != null) {
			// RemoteException propagates here and in refreshAppList, while the getters below
			// swallow it and return null.
			subToken = subTokenBinder.getSubToken(context.getPackageName(), appKey);
		}
		return subToken;
	}
	
	public void refreshAppList(Context context) throws MeOpenExctption, RemoteException {
		synchronized (stateLock) {
			if (state != CONNECTED) {
				throw new MeOpenExctption("the service is not inited!!!!");
			}
		}	
		MeOpenBinderProxy subTokenBinder = getBinder();
		if (subTokenBinder != null) {
			subTokenBinder.refreshAppList(context.getPackageName());
		}
	}
	
	public String getAccount(Context context) throws MeOpenExctption {
		synchronized (stateLock) {
			if (state != CONNECTED) {
				throw new MeOpenExctption("the service is not inited!!!!");
			}
		}
		
		MeOpenBinderProxy subTokenBinder = getBinder();
		if (subTokenBinder != null) {
			try {
				return subTokenBinder.getAccount(context.getPackageName());
			} catch (RemoteException e) {
				e.printStackTrace();
				return null;
			}
		}else {
			return null;
		}
	}
	
	public String getUltraMeIp(Context context) throws MeOpenExctption {
		synchronized (stateLock) {
			if (state != CONNECTED) {
				throw new MeOpenExctption("the service is not inited!!!!");
			}
		}
		
		MeOpenBinderProxy subTokenBinder = getBinder();
		if (subTokenBinder != null) {
			try {
				return subTokenBinder.getUltraMeIp(context.getPackageName());
			} catch (RemoteException e) {
				e.printStackTrace();
				return null;
			}
		}else {
			return null;
		}
	}
	
	public String getAccountName(Context context) throws MeOpenExctption {
		synchronized (stateLock) {
			if (state != CONNECTED) {
				throw new MeOpenExctption("the service is not inited!!!!");
			}
		}
		
		MeOpenBinderProxy subTokenBinder = getBinder();
		if (subTokenBinder != null) {
			try {
				return subTokenBinder.getAccountName(context.getPackageName());
			} catch (RemoteException e) {
				e.printStackTrace();
				return null;
			}
		}else {
			return null;
		}
	}
	
	public String getFollowedAppListByJson(Context context) throws MeOpenExctption {
		synchronized (stateLock) {
			if (state != CONNECTED) {
				throw new MeOpenExctption("the service is not inited!!!!");
			}
		}
		
		MeOpenBinderProxy subTokenBinder = getBinder();
		if (subTokenBinder != null) {
			try {
				return subTokenBinder.getFollowedAppListByJson(context.getPackageName());
			} catch (RemoteException e) {
				e.printStackTrace();
				return null;
			}
		}else {
			return null;
		}
	}
	
	private MeOpenBinderProxy getBinder() {
		return mBinder;
	}
	
	private ServiceConnection mRemoteConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (stateLock) {
				// Each connection wraps the received IBinder in a new proxy, replacing any earlier
				// one.
				mBinder = new MeOpenBinderProxy(service);
				state = CONNECTED;
				ConntectListener listener = getConntectListener();
				if (listener != null) {
					// The listener runs while stateLock is held. The lock is reentrant and the
					// callback arrives on the main thread, so the listener may call back into this
					// API. Other threads block until it returns.
					listener.onServiceConnected();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			synchronized (stateLock) {
				// After this, connect may be called again, since it rejects only CONNECTED and
				// CONNECTTING.
				state = DISCONNECT;
				mBinder = null;
				ConntectListener listener = getConntectListener();
				if (listener != null) {
					listener.onServiceDisconnected();
				}
			}
		}

	};
	
	
	
	public interface ConntectListener{
		
		/**
		 * deal service connected 
		 */
		public void onServiceConnected();
		
		/**
		 * deal service disconnected
		 */
		public void onServiceDisconnected();
	}
}
