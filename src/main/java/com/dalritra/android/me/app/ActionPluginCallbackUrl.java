/*
 * Handles callbackurl actions by calling a web address in the background and reporting the outcome
 * to the listener. exec resolves the address against a server base taken from the app session and
 * optionally adds an input keyword. It skips the call when a welcome callback was already recorded
 * for the app key and cache code, and it always returns null. callbackUrl hands a
 * CallbackUrlRuuuable to the app's runOnOtherThread. There the address gets a sub token, optional
 * location, user details and the app key as query pairs, and is fetched with HttpUtil. Only a
 * non-null response counts as success and records the welcome flag.
 */
package com.dalritra.android.me.app;

import android.content.Intent;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.Config;
import com.dalritra.android.me.app.AppActionController.AppActionListener;
import com.dalritra.android.util.BaiduLocationUtil;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.util.TokenUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ActionPluginCallbackUrl implements AppActionPlugin{

	private  AppSessionManager mAppSessionManager = null;
	
	public ActionPluginCallbackUrl(AppSessionManager session) {
	   mAppSessionManager = session;
	}
	
	@Override
	public Intent exec(AppAction appAction, AppActionListener listener)
			throws AppActionException {
      if( appAction.getActionType().equals( AppAction.ActionType_callbackurl )) {
    	  final AppActionListener mListener = listener;
	      String url =  appAction.getActionParam( "url" );
	      // A blank url fails at once, before any runnable is created.
	      if ( StringUtils.isBlank( url )) {
				  if( mListener != null ) {
					  mListener.onActionFail( appAction );
				  }
					DebugUtil.e("performAction  url =null so return." );
					return null;
	      }
	     
	      String hasLocation =  appAction.getActionParam( "hasLocation" ), hasUserInfo = appAction.getActionParam( "hasUserInfo" );
	      String hasAppKey = appAction.getActionParam("hasAppKey");
	      
	      String serverBase = appAction.getActionParam( "serverBase" );
	      if( !StringUtils.isBlank( serverBase )) {
	    	  LightAppSession session = mAppSessionManager.getAppSessionByAppKey( appAction.getAppKey() );
	    	  if( session != null ) {
	    		  String baseUrl = session.getServerAction().getActionParam( serverBase );
	    		  if( StringUtils.isBlank( baseUrl )) {
	    			  baseUrl = session.getServerAction().getActionParam( AppAction.KEY_actionDefaultServerKey );
	    		  }
	    		  if( !StringUtils.isBlank( baseUrl )
	    			 &&!url.startsWith( "http" ) 
	    		     &&baseUrl.startsWith( "http")
	    			 ) {
	    		    	url = baseUrl + url;
	    		  } 
	    	  }
	      }
	      final String appKey = appAction.getAppKey();
	      Map<String, String> param = null;
	      String isInputCallback  = appAction.getActionParam( "isInputCallback" );
	      
	      // param stays null unless isInputCallback is exactly true; run later replaces null with
	      // an empty map.
	      if( !StringUtils.isBlank( isInputCallback )&&"true".equals(isInputCallback)){
	    	    param = getInputKeyword( appAction );
	      }
	      String isWelcomeCallback = appAction.getActionParam( "isWelcomeCallback" );
	      String cacheCode = appAction.getActionParam( "cacheCode" );
	      if( !StringUtils.isBlank( isWelcomeCallback )&&"true".equals( isWelcomeCallback )) {
	    	  
	    	  
	    	  // A blank cacheCode is stored as the text null, so all blank codes of one app key
	    	  // share a single flag.
	    	  if( StringUtils.isBlank( cacheCode )) {
				  cacheCode = "null";
			  }
			  // A set flag means this welcome callback succeeded before, so nothing is sent and
			  // the listener is not called.
			  boolean hasAppWelclmeFlag = mAppSessionManager.hasAppWelcomeFlag( appKey, cacheCode );
			  if( hasAppWelclmeFlag ) {
				  return null;
			  }
	      }	
	      callbackUrl(appAction, url, param, hasLocation, hasUserInfo, hasAppKey, appKey, isWelcomeCallback, cacheCode,mListener);
      }
	  return null;
	}
	/**
	 * keyword names the query key and defaults to keyword. For example, with no keyword and
	 * inputCallbackValue abc the map is {keyword=abc}, and a blank value leaves it empty.
	 */
	private Map<String, String> getInputKeyword(AppAction action) {
   		String kw = action.getActionParam( "keyword" );
   		if (StringUtils.isBlank(kw) )
   			kw = "keyword";
   		Map<String, String> param = new HashMap<String, String>();
			
   		String ipnutCallbackValue = action.getActionParam("inputCallbackValue");
   		if(!StringUtils.isBlank(ipnutCallbackValue)){
   			param.put(kw, ipnutCallbackValue);
   		}
   		return param;
	}

	public void callbackUrl( final AppAction appAction, final String url, final Map<String, String> map,
				final String hasLocation, final String hasUserInfo, final String hasAppKey, final String appKey,
				final String isWelcomeCallback, final String cacheCode, final AppActionController.AppActionListener listener ) {
		
			DebugUtil.e("callbackUrl url:" + url );
			final AppActionController.AppActionListener mListener = listener;
		    // The request and every listener callback after this point happen inside the runnable
		    // handed to runOnOtherThread.
		    mAppSessionManager.getApp().runOnOtherThread( new CallbackUrlRuuuable(appAction, url, map, hasLocation, hasUserInfo, hasAppKey, appKey, isWelcomeCallback, cacheCode, mListener ));
	}

	/**
	 * Holds the request settings captured in exec so run can build the call on its own.
	 */
	class CallbackUrlRuuuable implements Runnable{
		private AppAction appAction;
		private String url;
		private Map<String, String> map;
		private String hasLoaction;
		private String hasUserInfo;
		private String hasAppKey;
		private String appKey;
		private String isWelcomeCallback;
		private String cacheCode;
		private AppActionListener mListener;
		
        public CallbackUrlRuuuable( final AppAction appAction, final String url, final Map<String, String> map,
        		final String hasLoaction, final String hasUserInfo, final String hasAppKey, final String appKey,
        		final String isWelcomeCallback, final String cacheCode, final AppActionController.AppActionListener listener ) {
             this.appAction = appAction;
             this.url=url;
             this.map=map;
             this.hasLoaction=hasLoaction;
             this.hasUserInfo=hasUserInfo;
             this.hasAppKey=hasAppKey;
             this.appKey=appKey;
             this.isWelcomeCallback=isWelcomeCallback;
             this.cacheCode=cacheCode;
             this.mListener=listener;
        }
		@Override
		public void run() {
			String url=this.url;
			if ( !StringUtils.isBlank( url )) {
				Map<String, String> map = this.map;
				if ( map == null ) {
					map = new HashMap<String,String>();
				}
				// The sub token is added first; if it cannot be fetched the listener hears failure
				// and no request is sent.
				try {
					//url 上加响应票据
					url = TokenUtil.getUrl( url, mAppSessionManager.getSubToken( appAction.getAppKey(), "", "" ));
				} catch( Exception e ) {
				  e.printStackTrace();
				  if( mListener != null ) {
					  mListener.onActionFail( appAction );
				  }
				  return;
				}
				String hasLocation = this.hasLoaction, hasUserInfo = this.hasUserInfo
					   ,hasAppKey = this.hasAppKey,isWelcomeCallback = this.isWelcomeCallback,cacheCode = this.cacheCode;
				Map<String, String> locationMap = null;
				// Location is only looked up when hasLocation is exactly true.
				if ( !StringUtils.isBlank( hasLocation ) &&"true".equals( hasLocation ) ){
					try {
						boolean hasLocationStart = false;
						if( mListener != null ) {
							mListener.onActionLocationStart();
							hasLocationStart = true;
						}
						locationMap = mAppSessionManager.getApp().getLastLocation();
						
						// With no listener, a missing location does not stop the call and it is
						// sent without location fields; the same holds for a
						// BaiduLocationException below.
						if( mListener != null && locationMap == null ) {
							if( hasLocationStart ) {
								mListener.onActionLocationFail( appAction );
							}
							return;
						}
					}catch ( BaiduLocationUtil.BaiduLocationException e ) {
						DebugUtil.e( e );
						if( mListener != null ) {
							mListener.onActionLocationFail( appAction );
							return;
						}
					}
				}
				
				if ( locationMap != null ) {
					map.putAll( locationMap );
					locationMap.clear();
				}
				
				if ( !StringUtils.isBlank( hasUserInfo )&& "true".equals( hasUserInfo ) ) { //增加用户信息
					final Config config = mAppSessionManager.getApp().getConfig();
			      	if( config != null ){
                          map.put("userPhone", config.getUserPhone(null));
                          map.put("userName", config.getUserName(null));
                          map.put("userEmail", config.getUserEmail(null));
                          map.put("userDepart", config.getUserDepart(null));
                          map.put("userSipId", config.getUserSipId(null));
			      	}
				}
				
				// The app key is added only when hasAppKey is exactly true, unlike callapp where a
				// blank flag also adds it.
				if ( !StringUtils.isBlank( hasAppKey )&&"true".equals(hasAppKey)){  //增加应用APPKEY
		    	 
					map.put( "appKey", appKey );
		         }
		    	 try{
		    	       // The gathered pairs are encoded by HttpUtil.getData and joined to the
		    	       // tokened url after an ampersand; if encoding fails the request still goes
		    	       // out without them.
		    	       String w = HttpUtil.getData(map);
		    	       url += ("&" + w) ;
		    	    }
		    	    catch(UnsupportedEncodingException e){
		    	    	e.printStackTrace();
		    	    }
				try {
					String callback = HttpUtil.getMsg( url );
					// A null reply counts as failure, and an IOException below is reported the
					// same way.
					if( callback == null ) {
						if ( mListener != null ) {
							mListener.onActionFail( appAction );
						}
					}else {
						if( !StringUtils.isBlank( isWelcomeCallback)&&"true".equals( isWelcomeCallback )) {
							  // The welcome flag is written only after a successful reply, so a
							  // failed welcome callback is tried again the next time.
							  mAppSessionManager.addAppWelcomeFlag( appKey,cacheCode );
						}
						if ( mListener != null ) {
							mListener.onActionSuccess( appAction );
						}
					}
				}catch ( IOException e ) {
					if( mListener != null ) {
						mListener.onActionFail( appAction );
					}
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean filter(AppAction appAction) {
		// Accepts only non-null actions whose type is exactly callbackurl.
		if( appAction != null && !StringUtils.isBlank( appAction.getActionType() )
			&&appAction.getActionType().equals( AppAction.ActionType_callbackurl )
			) {
			return true;
		}else {
			return false;
		}
	}

}
