/*
 * Stub.onTransact checks the transaction code and the interface string, reads the package name,
 * and reads a second string only for GET_SUB_TOKEN. It then dispatches to the matching abstract
 * method and writes a single string to the reply. refreshAppList writes a null string.
 */
package com.dalritra.android.me.openapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The open API that MeOpenService gives to bound clients, AIDL style: the Stub answers the
 * transactions that com.dalritra.android.me.openapi.client.MeOpenBinderProxy makes. Each call
 * sends the caller's package name, then (getSubToken only) the app key, and returns one string.
 */
public interface MeOpenBinder extends IInterface {

	/**
	 * Both sides must use the same value: the proxy writes it first and the Stub compares it
	 * before reading anything else.
	 */
	String DESCRIPTOR = "com.dalritra.android.me.openapi.MeOpenBinder";

	/**
	 * The codes are consecutive, so the range check in onTransact covers them all. A new code past
	 * GET_ACCOUNT_NAME needs that check widened.
	 */
	int GET_SUB_TOKEN = IBinder.FIRST_CALL_TRANSACTION;
	int GET_FOLLOWED_APP_LIST = IBinder.FIRST_CALL_TRANSACTION + 1;
	int GET_ACCOUNT = IBinder.FIRST_CALL_TRANSACTION + 2;
	int REFRESH_APP_LIST = IBinder.FIRST_CALL_TRANSACTION + 3;
	int GET_ULTRA_ME_IP = IBinder.FIRST_CALL_TRANSACTION + 4;
	int GET_ACCOUNT_NAME = IBinder.FIRST_CALL_TRANSACTION + 5;

	String getSubToken(String packageName, String appKey) throws RemoteException;

	String getFollowedAppListByJson(String packageName) throws RemoteException;

	String getAccount(String packageName) throws RemoteException;

	void refreshAppList(String packageName) throws RemoteException;

	String getUltraMeIp(String packageName) throws RemoteException;

	String getAccountName(String packageName) throws RemoteException;

	public static abstract class Stub extends Binder implements MeOpenBinder {

		public Stub() {
			// Registers this object under the descriptor, so a lookup in the same process gets the
			// object itself rather than a proxy.
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// The descriptor is read only when the code is in range, because of short-circuiting.
			// A wrong code or descriptor falls to Binder's default handling, which makes the
			// caller's transact return false.
			if (code < GET_SUB_TOKEN || code > GET_ACCOUNT_NAME
					|| !DESCRIPTOR.equals(data.readString())) {
				return super.onTransact(code, data, reply, flags);
			}
			String packageName = data.readString();
			String result = null;
			switch (code) {
			case GET_SUB_TOKEN:
				// The extra string is read only here, matching the proxy, which writes one only
				// when its argument is not null.
				result = getSubToken(packageName, data.readString());
				break;
			case GET_FOLLOWED_APP_LIST:
				result = getFollowedAppListByJson(packageName);
				break;
			case GET_ACCOUNT:
				result = getAccount(packageName);
				break;
			case REFRESH_APP_LIST:
				// result stays null, so the reply carries a null string that the proxy reads and
				// discards.
				refreshAppList(packageName);
				break;
			case GET_ULTRA_ME_IP:
				result = getUltraMeIp(packageName);
				break;
			case GET_ACCOUNT_NAME:
				result = getAccountName(packageName);
				break;
			}
			if (reply != null) {
				reply.writeString(result);
			}
			// Returning true tells the caller's transact that the call was handled.
			return true;
		}
	}
}
