/*
 * Runs the profile's background work and reports results to listeners. A photo upload runs on a
 * new thread and reports to the single UploadPhotoWatcher, while the ad request runs through the
 * application's other-thread runner and reports to the OnAdListener. Registered SelfInfoWatchers
 * are notified on the UI thread by prebuilt Runnables. Adding, removing and notifying all
 * synchronize on the watcher list itself. close empties that list and drops the cached profile.
 */
package com.dalritra.android.me.im;

import android.graphics.Bitmap;
import android.text.format.DateFormat;

import com.dalritra.android.Closeable;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.core.R;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.JsonUtil;

import dalrevo.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SelfInfoManager implements Closeable {
	private UltraMeApplication mApp;
	private SelfInfo selfInfo;
	private List<SelfInfoWatcher> selfInfoWatchers = new ArrayList<SelfInfoManager.SelfInfoWatcher>();
	/**
	 * Only one upload watcher exists, and each set call replaces it. Its callbacks fire directly
	 * on the upload thread, not the UI thread.
	 */
	private UploadPhotoWatcher uploadPhotoWatcher;
	private OnAdListener adListener;
	
	
	public interface UploadPhotoWatcher{
		public void onUploadSuccess();
		public void onUploadFail();
	}
	public interface SelfInfoWatcher {
		public void onModifyPrivInforSuccess();

		public void onModifyPrivInforFailure();

		public void onModifyPhotoSuccess();

		public void onModifyPhotoFailure();

		public void onSelfInfoLoadSuccess();
	}
	
	public interface OnAdListener {
		public void onAdSuccess(ADBean adBean);
		public void onAdFailure(String msg);
	}
	
	

	public OnAdListener getAdListener() {
		return adListener;
	}

	public void setAdListener(OnAdListener adListener) {
		this.adListener = adListener;
	}

	/** Clears the listener if it is still the given one (a screen that is going away). */
	public void removeAdListener(OnAdListener listener) {
		if (adListener == listener) {
			adListener = null;
		}
	}
	public void startGetAdContent(){
		// The listener is read only after the network call finishes, so results go to whichever
		// listener is set at that moment.
		this.mApp.runOnOtherThread(this.getAdInfoRunnable);
	}
	
	public SelfInfoManager(UltraMeApplication app) {
		mApp = app;
	}
	
	
	public void setUploadPhotoWatcher(UploadPhotoWatcher uploadPhotoWatcher) {
		this.uploadPhotoWatcher = uploadPhotoWatcher;
	}


	public void addWatcher(SelfInfoWatcher watcher) {
		synchronized (selfInfoWatchers) {
			// The contains check means a watcher added twice is still notified once per event.
			if (selfInfoWatchers.contains(watcher)) {
				return;
			}
			selfInfoWatchers.add(watcher);
		}
	}

	

	public void removeWatcher(SelfInfoWatcher watcher) {
		synchronized (selfInfoWatchers) {
			if (selfInfoWatchers.contains(watcher)) {
				selfInfoWatchers.remove(watcher);
			}
		}
	}

	private class UploadSelfPhotoRun implements Runnable {
		private String filePath;
		public UploadSelfPhotoRun(String filePath) {
			this.filePath = filePath;
		}
		@Override
		public void run() {
			Map<String,String> parms = new HashMap<String, String>();
			// The account parameter is sent URL-encoded as the query string of the editPhoto
			// request by way of HttpUtil.getData.
			parms.put("account", mApp.getConfig().getUserSipId(""));
			String fileJson = null;
			// Any exception reports failure and returns early. Otherwise a null response counts as
			// failure and any non-null body counts as success, without being parsed.
			try {
				fileJson = HttpUtil.uploadFile3(null,MeContants.meServerUrl3(MeContants.meServerIp)+"/OpenCA/editPhoto"+"?"+HttpUtil.getData(parms), new File(this.filePath));
			} catch (Exception e) {
				e.printStackTrace();
				if(uploadPhotoWatcher!=null){
					uploadPhotoWatcher.onUploadFail();
				}
				return;
			} 
			if(fileJson==null){
				if(uploadPhotoWatcher!=null){
					uploadPhotoWatcher.onUploadFail();
				}
			}else{
				if(uploadPhotoWatcher!=null){
					uploadPhotoWatcher.onUploadSuccess();
				}
			}
		}
	}
		
	public void uploadSelfPhoto(String photoPath) {
		new Thread(new UploadSelfPhotoRun(photoPath)).start();
	}
	public void uploadSelfPhoto(Bitmap photo) {
		// The bitmap is written as a JPEG at quality 100, in the tool file directory, named with
		// the current time stamp plus ".jpg".
		final String TIME_FORMAT = "yyyyMMddhhmmss";
		 DateFormat formatter = new DateFormat();
		 String photoName = formatter.format(TIME_FORMAT, Calendar.getInstance(Locale.CHINA)) + ".jpg";
		 File myPhotoDir = new File(Tools.get_file_path());
		 if (!myPhotoDir.exists()) {
			 myPhotoDir.mkdirs();
		 }
		 // The name is appended with no separator, so the directory path is expected to end with
		 // one.
		 String photoPath = Tools.get_file_path()+photoName;
		 try {
			FileOutputStream fos = new FileOutputStream(photoPath);
			// The inner finally closes the stream even if compress throws. The upload starts only
			// after the file is fully written and closed.
			try {
				photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				fos.close();
			}
			uploadSelfPhoto(photoPath);
		} catch (IOException e) {
			// A failure to write or close the file goes to the SelfInfoWatchers on the UI thread,
			// not to the UploadPhotoWatcher.
			notifyPhotoFailure();
			e.printStackTrace();
		}
	}
	public void updateSelfInfo(String photo,String sign,String phone,String shortPhone,String email) {
	}


	/**
	 * Returns a new object, read from the stored profile, on each call, not the cached field.
	 */
	public SelfInfo getSelfInfo() {
		return new SelfInfo();
	}

	private void setUserInfoToConfig(SelfInfo selfInfo){
	}
	private void onModifyPrivInforFailure(Object[] params) {
		// Each of these handlers replaces the cached profile with a fresh object and then posts
		// the matching notification. The success case first passes that object to
		// setUserInfoToConfig.
		selfInfo = new SelfInfo();
		notifyPrivInfoFailure();
	}

	private void onModifyPrivInforSuccess(Object[] params) {
		selfInfo = new SelfInfo();
		setUserInfoToConfig(selfInfo);
		notifyPrivInfoSuccess();
	}

	private void onModifyPrivPortraitFailure(Object[] params) {
		selfInfo = new SelfInfo();
		notifyPhotoFailure();
	}

	private void onModifyPrivPortraitSuccess(Object[] params) {
		selfInfo = new SelfInfo();
		notifyPhotoSuccess();
	}

	Runnable getAdInfoRunnable =new Runnable() {

		public void run() {
			ADBean adBean = null;
			try {
				// The session sub-token goes in the query string, and the JSON reply is mapped
				// onto ADBean.
				String json =HttpUtil.getMsg(MeContants.noticeUrl+"?token="+mApp.getAppSessionManager().getSubToken("", "", ""));
				adBean =JsonUtil.getObject(json, ADBean.class);
			} catch (Exception e) {
				e.printStackTrace();

			} 
			// The listener is copied into a local once, so the null check and the call use the
			// same reference even if setAdListener runs meanwhile.
			final OnAdListener adListener = getAdListener();
			// Success requires a parsed bean whose result equals "1". An exception leaves the bean
			// null, so it falls through to the failure branch with the localized message.
			if (adBean != null&&adBean.getResult().equals("1")) {

					if (adListener != null) {
						adListener.onAdSuccess(adBean);}

			} else {
				if (adListener != null) {
					adListener.onAdFailure(mApp.getContext().getResources().getString(R.string.get_data_failure));
				}
			}

		}
	};
	Runnable modifyPrivInforFailureRunnable = new Runnable() {

		public void run() {
			// Holding the list lock keeps other threads from adding or removing watchers while
			// this loop runs by index.
			synchronized (selfInfoWatchers) {
				int len = selfInfoWatchers.size();
				for (int i = 0; i < len; i++) {
					selfInfoWatchers.get(i).onModifyPrivInforFailure();
				}
			}
		}

	};

	Runnable modifyPrivInforSuccessRunnable = new Runnable() {

		public void run() {
			synchronized (selfInfoWatchers) {
				int len = selfInfoWatchers.size();
				for (int i = 0; i < len; i++) {
					selfInfoWatchers.get(i).onModifyPrivInforSuccess();
				}
			}
		}

	};

	private void notifyPrivInfoSuccess() {
		// The runnable is posted to the UI thread, so watcher callbacks never run on the worker
		// that caused the change.
		mApp.runOnUiThread(modifyPrivInforSuccessRunnable);
	}

	private void notifyPrivInfoFailure() {
		mApp.runOnUiThread(modifyPrivInforFailureRunnable);
	}

	Runnable modifyPhotoSuccessRunnable = new Runnable() {

		public void run() {
			synchronized (selfInfoWatchers) {
				int len = selfInfoWatchers.size();
				for (int i = 0; i < len; i++) {
					selfInfoWatchers.get(i).onModifyPhotoSuccess();
				}
			}
		}

	};

	Runnable modifyPhotoFailureRunnable = new Runnable() {

		public void run() {
			synchronized (selfInfoWatchers) {
				int len = selfInfoWatchers.size();
				for (int i = 0; i < len; i++) {
					selfInfoWatchers.get(i).onModifyPhotoFailure();
				}
			}
		}

	};
	
	Runnable selfInfoLoadSuccessRunnable = new Runnable() {

		public void run() {
			synchronized (selfInfoWatchers) {
				int len = selfInfoWatchers.size();
				for (int i = 0; i < len; i++) {
					selfInfoWatchers.get(i).onSelfInfoLoadSuccess();
				}
			}
		}

	};

	private void notifyPhotoSuccess() {
		mApp.runOnUiThread(modifyPhotoSuccessRunnable);
	}

	private void notifyPhotoFailure() {
		mApp.runOnUiThread(modifyPhotoFailureRunnable);
	}
	
	private void notifySelfInfoSuccess() {
		mApp.runOnUiThread(selfInfoLoadSuccessRunnable);
	}

	private void logParams(Object[] params) {
		// Every element is cast to String, so a non-String element throws ClassCastException.
		for (int i = 0; i < params.length; i++) {
			DebugUtil.e("OnPageEnsureOpenOfPrivate() " + i + "  :"
					+ (String) params[i]);
		}
	}


	@Override
	public void close() {
		// The upload watcher and ad listener stay set after close, and only the watcher list and
		// cached profile are released.
		selfInfoWatchers.clear();
		selfInfo = null;
	}
	
	public void cleanWatcher(){
		// Unlike close, this leaves the cached profile in place.
		selfInfoWatchers.clear();
	}
}
