/*
 * Each public method maps to one transaction code through call. call writes the descriptor, the
 * package name and an optional argument in the order Stub.onTransact reads them, then returns the
 * reply's single string.
 */
package com.dalritra.android.me.openapi.client;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dalritra.android.me.openapi.MeOpenBinder;

/**
 * Client side of MeOpenBinder: turns each call into a transaction on the binder that
 * MeOpenService returned. A missing binder (service not bound) is reported as RemoteException.
 */
public class MeOpenBinderProxy {

	private final IBinder mRemote;

	public MeOpenBinderProxy(IBinder remote) {
		mRemote = remote;
	}

	private String call(int code, String packageName, String arg) throws RemoteException {
		// Checked before any parcel is obtained, so nothing needs recycling on this path.
		if (mRemote == null) {
			throw new RemoteException("MeOpenService is not bound");
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeString(MeOpenBinder.DESCRIPTOR);
			data.writeString(packageName);
			// Only getSubToken passes a non-null argument. A null argument is not written at all.
			if (arg != null) {
				data.writeString(arg);
			}
			// Flags 0 makes the call synchronous, so the reply is filled when transact returns. A
			// false return means the Stub declined the code or the descriptor.
			if (!mRemote.transact(code, data, reply, 0)) {
				throw new RemoteException("MeOpenService did not answer " + code);
			}
			return reply.readString();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public String getSubToken(String packageName, String appKey) throws RemoteException {
		return call(MeOpenBinder.GET_SUB_TOKEN, packageName, appKey);
	}

	public String getFollowedAppListByJson(String packageName) throws RemoteException {
		return call(MeOpenBinder.GET_FOLLOWED_APP_LIST, packageName, null);
	}

	public String getAccount(String packageName) throws RemoteException {
		return call(MeOpenBinder.GET_ACCOUNT, packageName, null);
	}

	public void refreshAppList(String packageName) throws RemoteException {
		call(MeOpenBinder.REFRESH_APP_LIST, packageName, null);
	}

	public String getUltraMeIp(String packageName) throws RemoteException {
		return call(MeOpenBinder.GET_ULTRA_ME_IP, packageName, null);
	}

	public String getAccountName(String packageName) throws RemoteException {
		return call(MeOpenBinder.GET_ACCOUNT_NAME, packageName, null);
	}
}
