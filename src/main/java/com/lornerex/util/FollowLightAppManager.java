/*
 * Runs two background requests and delivers their results to registered listeners on the handler's
 * thread. followApp calls FollowStart on the caller's thread. A worker then asks the list service
 * for the new follow state, adds the old state to the returned map and posts it as message 1.
 * getUpdateList starts a worker that posts message 12 with the apps needing an update, or 13 when
 * the service returns null. The handler caches that update result and notifies the update
 * listeners.
 */
package com.lornerex.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lornerex.domain.HomeObject;
import com.lornerex.service.AppLoadServiceImp;
import com.lornerex.service.HListServiceImp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 关注
 */
public class FollowLightAppManager {
	private Context context;
	private String appId;
	private String argFollowState;//关注状态
	private String oldFollowState;
	private ArrayList<FollowListener> followListenerList;
	private HListServiceImp imp;
	private Context mContext;
	private AppLoadServiceImp appImp = new AppLoadServiceImp();
	private ArrayList<getUpdateListListener> getUpdateListListenerList;
	private ArrayList<HomeObject> updatelist;
	private ArrayList<HashMap<String, String>> listMap;
	/**
	 * Bound to the Looper of the thread that constructs the manager, where every listener callback
	 * runs; that thread must have a Looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The map from getIsFocused must hold "isSuccess" as a Boolean plus "appId" and
				// "focusStatus" strings, or the casts and unboxing fail.
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				boolean isSuccess = (Boolean) map.get("isSuccess");
				String appId = (String) map.get("appId");
				String oldFollowState = (String)map.get("oldFollowState");
				String newFollowState = (String)map.get("focusStatus");
				//更新管理类里面的数据（点击关注按钮的时候）
				DownLoadManger.getInstance(mContext).getMeOpenApiManager()
						.refreshAppList(mContext);
				for (int i = 0; i < followListenerList.size(); i++) {
					FollowListener followListener = followListenerList.get(i);
					// Null entries are skipped because setFollowListener accepts null.
					if (followListener != null)
						followListener.FollowChange(isSuccess, appId, newFollowState, oldFollowState);
				}
				break;
			//更新页
			case 12:
				updatelist = (ArrayList<HomeObject>) msg.obj;
				for (getUpdateListListener on : getUpdateListListenerList) {
					if(on!=null){
						on.getUpdateListSuccess(updatelist);
					}
				}
				break;
			//获取更新信息失败
			case 13:
				// Failure replaces the cached result with an empty list, so getupdatelist then
				// returns no apps rather than an earlier result.
				updatelist = new ArrayList<HomeObject>();
				for (getUpdateListListener on : getUpdateListListenerList) {
					if(on!=null){
						on.getUpdateListfail();
					}
				}
				break;
			default:
				break;
			}
		};
	};
	
	private Runnable getUpdaterun = new Runnable() {

		@Override
		public void run() {
			// Reads the listMap field when the worker runs, not when getUpdateList was called.
			ArrayList<HomeObject> updatelist = appImp.getNeedUpDataData(mContext,listMap);
			if(updatelist!=null){
				Message msg = handler.obtainMessage(12,updatelist);
				handler.sendMessage(msg);
			}else{
				handler.sendEmptyMessage(13);
			}
		}
	};
	
	public FollowLightAppManager(Context context) {
		mContext = context;
		imp = new HListServiceImp();
		followListenerList = new ArrayList<FollowLightAppManager.FollowListener>();
		getUpdateListListenerList = new ArrayList<FollowLightAppManager.getUpdateListListener>();
	}

	/**
	 *关注
	 */
	public void followApp(final String appId,final String argFollowState, final String oldFollowState) {
		this.appId = appId;
		this.argFollowState = argFollowState;
		this.oldFollowState = oldFollowState;
		for (int i = 0; i < followListenerList.size(); i++) {
			FollowListener followListener = followListenerList.get(i);
			if (followListener != null)
				followListener.FollowStart(appId);
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> map = imp.getIsFocused(mContext, appId, argFollowState);
				// The old state travels inside the message, so FollowChange can report both
				// states.
				map.put("oldFollowState", oldFollowState);
				Message msg = handler.obtainMessage(1, map);
				handler.sendMessage(msg);
			}
		}).start();
	}

	public static interface FollowListener {
		public void FollowChange(boolean isok, String appId, String newState, String oldState);
		public void FollowStart(String appId);
	}
	
	public void setFollowListener(FollowListener onFollowListener) {
		followListenerList.add(onFollowListener);
	}
	
	public void removeFollowListener(FollowListener onFollowListener) {
		followListenerList.remove(onFollowListener);
	}
	
	
	public static interface getUpdateListListener {
		public void getUpdateListSuccess(ArrayList<HomeObject> updatelist);
		public void getUpdateListfail();
	}
	
	/**
	 * Appended without a duplicate check, so adding one listener twice calls it twice per result.
	 */
	public void setGetUpdateListListenerList(getUpdateListListener onupdateListListener) {
		getUpdateListListenerList.add(onupdateListListener);
	}
	
	public void removeGetUpdateListListener(getUpdateListListener onupdateListListener) {
		getUpdateListListenerList.remove(onupdateListListener);
	}
	
	public void getUpdateList(Context mContext,ArrayList<HashMap<String, String>> listMap) {
		this.listMap = listMap;
		new Thread(getUpdaterun).start();
	}

	/**
	 * Null until the first update result has been handled.
	 */
	public ArrayList<HomeObject> getupdatelist(){
		return updatelist;
	}
	
}
