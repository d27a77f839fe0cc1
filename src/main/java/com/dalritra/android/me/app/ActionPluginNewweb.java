/*
 * Turns a newweb action into an Intent whose data is the page address and whose extras carry
 * title, style, share and app key settings for the screen that shows it. The address may be
 * completed from the session's server base. It then gets user details and the app key as query
 * data through HttpUtil.getData and TokenUtil.getUrl2. The listener is told of success once the
 * Intent is built, and starting it is left to the caller.
 */
package com.dalritra.android.me.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.Config;
import com.dalritra.android.me.app.AppActionController.AppActionListener;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.util.TokenUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ActionPluginNewweb implements AppActionPlugin{

    private AppSessionManager mAppSessionManager = null;
	
	public ActionPluginNewweb(AppSessionManager session) {
	   mAppSessionManager = session;
	}

	@Override
	public Intent exec(AppAction appAction, AppActionListener listener) throws AppActionException {
		Uri content_url = null;
		// For any other action type this empty Intent is returned rather than null.
		Intent intent = new Intent(); 
		Log.i("gwy","kkk 111111");
         if( appAction.getActionType().equals( AppAction.ActionType_newweb )) {
        	 Log.i("gwy","kkk 22222");
		    	final AppActionListener mListener = listener;
		    	String url =  appAction.getActionParam( "url" );
		    	 Log.i("gwy","kkk 3333 url="+url);
                // A blank url gives null and a failure callback.
                if ( StringUtils.isBlank( url )) {
                	if( mListener != null ) {
                        mListener.onActionFail( appAction );
                   }
                	return null; 
                }
                String hasUserInfo = appAction.getActionParam( "hasUserInfo" );
                Log.i("gwy","kkk 444444 hasUserInfo="+hasUserInfo);
                String hasAppKey = appAction.getActionParam("hasAppKey");
                Log.i("gwy","kkk 55555 hasAppKey="+hasAppKey);
                String serverBase = appAction.getActionParam( "serverBase" );
                Log.i("gwy","kkk 666666 serverBase="+serverBase);
  	      // Same base resolution as callbackurl: a relative url is prefixed by the session's
  	      // serverBase value or, failing that, its defaultServer value, and only when that base
  	      // starts with http.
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
  	      // Unlike callbackurl, no sub token or location is added; the map holds only what the two
  	      // flags request.
  	      Map<String, String> map = new HashMap<String,String>();
  	    if(!StringUtils.isBlank(hasUserInfo)&&"true".equals(hasUserInfo)){
  	    	Log.i("gwy","kkk 77777");
  	        Config config = mAppSessionManager.getApp().getConfig();
  	        if(config != null ){
  	        	Log.i("gwy","kkk 88888 ");
  	        	map.put("userPhone", config.getUserPhone(null));
  	        	map.put("userName", config.getUserName(null));
  	        	map.put("userEmail", config.getUserEmail(null));
  	        	map.put("userDepart", config.getUserDepart(null));
  	        	map.put("userSipId", config.getUserSipId(null));
  	        }
  	    }
        Log.i("gwy","kkk 9999999 ");
  	     if(!StringUtils.isBlank(hasAppKey)&&"true".equals(hasAppKey)){
  		     map.put("appKey", appAction.getAppKey());
  		     Log.i("gwy","kkk aaaaaaaa   action.getAppKey()= + action.getAppKey()");
  	}
  	  try{
      	    String w = HttpUtil.getData(map);
      	    Log.i("gwy","kkk bbbbbbbb");
      	    // When the encoded text is blank the url is left untouched, and an encoding error
      	    // likewise keeps the plain url.
      	    if(!StringUtils.isBlank(w)){
      	    	url = TokenUtil.getUrl2(url, w);
      	    	Log.i("gwy","kkk ccccccccc");
      	    }
         }
         catch(UnsupportedEncodingException e){
           Log.i("gwy","kkk ddddddddddd e= "+e);
        	e.printStackTrace();
        }
	    DebugUtil.e( "ActionPluginNewweb exec" );
	    	 content_url = Uri.parse(url);
	    	 Log.i("gwy","kkk eeeeeeeeeeeee");
	    	 intent.setData(content_url);
	    	 String title = appAction.getActionParam("title");
	    	 if(!StringUtils.isBlank(title)){
	    		 intent.putExtra("title", title);
	    		 Log.i("gwy","kkk ffffffff title= "+title);
	    	 }
	    	 String titleStyle = appAction.getActionParam("titleStyle");
	    	 if(!StringUtils.isBlank(titleStyle)){
	    		 intent.putExtra("titleStyle", titleStyle);
	    		 Log.i("gwy","kkk gggggggg titleStyle= "+titleStyle);
	    	 }
	    	 String bottomStyle = appAction.getActionParam("bottomStyle");
	    	 if(!StringUtils.isBlank(bottomStyle)){
	    		 intent.putExtra("bottomStyle", bottomStyle);
	    		 Log.i("gwy","kkk hhhhhhhh bottomStyle= "+bottomStyle);
	    	 }
	    	 // Any non-blank shareable other than exactly true stores false; a blank or missing
	    	 // value adds no extra at all.
	    	 String share = appAction.getActionParam("shareable");
	    	 if(!StringUtils.isBlank(share)){
	    		 if("true".equals(share)){
	    		 intent.putExtra("shareable", true);
	    		 Log.i("gwy","kkk iiiiiiiii  ");
	    		 }else{
	    			  intent.putExtra("shareable", false);
	    			  Log.i("gwy","kkk jjjjjjjjjjjjjj  ");
	    		 }
	    	}
	    	 intent.putExtra("appKey", appAction.getAppKey());
	    	 // Success is reported before the caller has started anything with the Intent.
	    	 if( mListener != null ) {
	    	 mListener.onActionSuccess( appAction );
	    	 Log.i("gwy","kkk kkkkkkkkkkkkkkkkkkk  ");
	    	 }
         }
        return intent;
	}

	@Override
	public boolean filter(AppAction appAction) {
		// Accepts only non-null actions whose type is exactly newweb.
		if( appAction != null && !StringUtils.isBlank( appAction.getActionType() )
			&&appAction.getActionType().equals( AppAction.ActionType_newweb )
			) {
			return true;
		}else {
			return false;
		}
	}

}
