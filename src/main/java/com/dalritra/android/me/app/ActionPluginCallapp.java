/*
 * Handles callapp actions by gathering launch parameters. It either starts this program's own
 * package directly or hands the parameters back to the caller in an Intent. exec copies the
 * action's parameters and adds user details and the app key on request. When the target package
 * equals MeContants.pkg, it starts it through startAppByActivity or startAppByPackage, and both
 * check that the package is installed and pass every parameter as a string extra. The listener
 * hears success only after a start that did not fail; a failed start throws AppActionException
 * instead.
 */
package com.dalritra.android.me.app;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dalritra.android.me.Config;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.app.AppActionController.AppActionListener;
import com.dalritra.android.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActionPluginCallapp  implements AppActionPlugin{
	/**
	 * Source of the config holding user details and of the Context used to launch activities.
	 */
	private  AppSessionManager mAppSessionManager = null;
	
	public ActionPluginCallapp(AppSessionManager session) {
	  mAppSessionManager = session;
	}

	@Override
	public Intent exec(AppAction appAction, AppActionListener listener) throws AppActionException {
		Intent i = null;
	    // Any other action type falls through to the end and returns null.
	    if ( appAction.getActionType().equals( AppAction.ActionType_callapp )) {
	    	final AppActionListener mListener = listener;
		    final String pkg = appAction.getActionParam( "package" );
		    // A blank package also ends in null, with no listener call.
		    if( !StringUtils.isBlank( pkg )) {
		    	final String activity = appAction.getActionParam( "activity" );
		    	Map<String, String> params = new HashMap<String,String>();
	            // Copying into a fresh map keeps the action's own parameter map unchanged when
	            // activity, package and the extra keys below are written; an absent activity is
	            // stored as null.
	            params.putAll(appAction.getActionParamList());
	            params.put( "activity",activity );
	            params.put("package", pkg);
		    	
	    		String hasUserInfo = appAction.getActionParam( "hasUserInfo" );
		    	String hasAppKey = appAction.getActionParam("hasAppKey");
	    		if( !StringUtils.isBlank( hasUserInfo )&&"true".equals(hasUserInfo)) {
		    		Config config = mAppSessionManager.getApp().getConfig();
		    		if( config != null ) {
		                  params.put("userPhone", config.getUserPhone(null));
		                  params.put("userName", config.getUserName(null));
		                  params.put("userEmail", config.getUserEmail(null));
		                  params.put("userDepart", config.getUserDepart(null));
		                  params.put("userSipId", config.getUserSipId(null));
		    		}
		      }
	    		// appKey ends up in the map when hasAppKey is blank or exactly true; a value such
	    		// as false leaves it out.
	    		if( StringUtils.isBlank( hasAppKey)){
	    			params.put( "appKey", appAction.getAppKey());
	          }
	          params.put("caType", "RONGCLOUD");
	    		
	    		if(!StringUtils.isBlank(hasAppKey)&&"true".equals(hasAppKey)){
	    			params.put( "appKey", appAction.getAppKey());
	    		}
		      
			    // started stays true for packages other than MeContants.pkg, so they never reach
			    // the exception below.
			    boolean started = true;
			    if ( pkg.equals(MeContants.pkg )) {
			    	// With no activity given, the package's first main activity is launched;
			    	// otherwise the named one is.
			    	if( StringUtils.isBlank( params.get( "activity" ))) {
						started = startAppByPackage( pkg, mAppSessionManager.getContext(), params );
					}else {
						started = startAppByActivity( pkg, params.get( "activity" ), mAppSessionManager.getContext(), params );
					}
			    }
			    if( !started ) {
			    	throw new AppActionException("启动应用失败");
			    }
			    
		    	if( mListener != null ){
				 listener.onActionSuccess( appAction );
			    }
			    if ( pkg.equals(MeContants.pkg )) {
			    	return null;// already started above; only other apps go through ActivityGetSubToken
			    }
			
		    	 // For other packages the whole map travels as one serializable extra named
		    	 // params; the cast holds because the map is a HashMap.
		    	 i = new Intent();
				i.putExtra("params", (Serializable)params);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				return i;
		    }
	       }
		return i;
}
	/**
	 * 将参数项加入到Intent中
	 */
	private static void addParamsToIntent(Intent intent,
			Map<String, String> params) {
		// Each key becomes a string extra carrying its value; an empty map adds nothing.
		Set<String> keySet = params.keySet();
		if (!keySet.isEmpty()) {

			Iterator<String> ite = keySet.iterator();

			while (ite.hasNext()) {
				String key = ite.next();
				String value = params.get(key);
				intent.putExtra(key, value);
			}
		}
	}
    /**
     * 根据Activity名称启动APP
     */
 	public static boolean startAppByActivity(String pkg, String activity,
			Context context, Map<String, String> params) {
		boolean appStartStatus = false;
		PackageManager packageManager = context.getPackageManager();

		// 获取已安装的应用程序信息，把信息存储到List集合中
		List<PackageInfo> packageInfoList = packageManager
				.getInstalledPackages(0);
		boolean b = false;
		// Linear scan of the installed packages; if pkg is not among them the method returns false
		// without building an intent.
		for (int i = 0; i < packageInfoList.size(); i++) {
			PackageInfo pak = (PackageInfo) packageInfoList.get(i);
			if (pak.applicationInfo.packageName.equals(pkg)) {
				b = true;
				break;
			}
		}

		if (b) {

			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			// 要跳转的Activity组件信息
			Intent i = new Intent();
			// NEW_TASK lets startActivity work from a Context that is not an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ComponentName cn = new ComponentName(pkg, activity);
			i.setComponent(cn);

			PackageManager packageManagers = packageManager;

			// resolveActivity gives null when the named class is not an activity of that package,
			// so nothing is started and false is returned instead of startActivity throwing.
			ResolveInfo resolveinfo = packageManagers.resolveActivity(i, 0);
			if (resolveinfo != null) {
				addParamsToIntent(i, params);
				context.startActivity(i);
				appStartStatus = true;
			}

		} else {
			appStartStatus = false;
		}

		return appStartStatus;
	}

	/**
	 * 根据ApP包名启动APP
     *
     * @param pkg 要启动对应APP的包名
     */
 	public static  boolean startAppByPackage( String pkg,  Context context,Map<String, String> params ) {
		PackageManager packageManager = context.getPackageManager();

		List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
		boolean b = false;
		for(int i = 0; i < packageInfoList.size(); i++){
			PackageInfo pak = (PackageInfo) packageInfoList.get(i);
			// 比较packageInfoList中的信息和要搜索应用的包名
			if(pak.applicationInfo.packageName.equals(pkg)){
				b = true;
				break;
			}
		}
		
		if(b){

			// Only reached after the scan matched, so pkg here is a real installed package name.
			if ( pkg == null || "".equals( pkg )) {
				return false;
			}

			try {
				// Both lookups return false on NameNotFoundException, for example if the package
				// is removed between the scan and this call.
				packageManager.getApplicationInfo( pkg, PackageManager.GET_UNINSTALLED_PACKAGES );
			} catch ( PackageManager.NameNotFoundException e1) {
				return false;
			}
			
			PackageInfo pi;
			try {
				pi = packageManager.getPackageInfo( pkg, 0 );
			} catch ( PackageManager.NameNotFoundException e1 ) {
				return false;
			}

			Intent resolveIntent = new Intent( Intent.ACTION_MAIN, null);
			resolveIntent.setPackage(pi.packageName);
			// Queries the activities in the package that answer ACTION_MAIN; the first one
			// returned is started with the parameters as extras.
			List<ResolveInfo> apps = packageManager.queryIntentActivities( resolveIntent, 0 );
			if (apps != null && apps.size() > 0 ) {

				ResolveInfo ri = apps.iterator().next();
				if (ri != null ) {
					String className = ri.activityInfo.name;
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					ComponentName cn = new ComponentName( pkg, className );

					intent.setComponent( cn );
					intent.setPackage( pkg );

					addParamsToIntent( intent, params );
					context.startActivity( intent );
					return true;
				}

			}
		}else{
			return false;
		}

		return false;
	}
	
	
	private String getSubToken(String appKey) throws AppActionException {
		try {
			return mAppSessionManager.getSubToken( appKey, "", "" );
		}catch( Exception e ) {
		  e.printStackTrace();
		  throw new AppActionException("获取票据信息失败");
		}
	}

	@Override
	public boolean filter(AppAction appAction) {
		// Accepts only non-null actions whose type is exactly callapp, the same check exec makes
		// before doing any work.
		if( appAction != null 
		  && !StringUtils.isBlank( appAction.getActionType() )
		  && appAction.getActionType().equals( AppAction.ActionType_callapp )
		  ){
			return true;
		}else {
			return false;
		}
	}
	
	
}
