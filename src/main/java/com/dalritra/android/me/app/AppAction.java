/*
 * Holds one action: its type, the app key it belongs to and a map of string parameters. It is
 * built either from JSON or by the two callapp factory methods. The plugins read parameters
 * through getActionParam, which retries with a lower-cased key.
 */
package com.dalritra.android.me.app;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAction {
  public static final String KEY_actionType = "actionType";
  public static final String KEY_actionParam = "actionParam";
  public static final String KEY_actionDefaultServerKey = "defaultServer";

  public static final String ActionType_callapp = "callapp";//打开应用
  public static final String ActionType_callbackurl = "callbackurl";//回调地址
  public static final String ActionType_newweb = "newweb";//新页面打开WEB
  
  public static final String KEY_actionParamkey = "key";
  public static final String KEY_actionParamValue = "value";
   
  private String actionType;
  private String appKey;
  
  /**
   * Never null here; lookups, adds and removes all go to this one map.
   */
  private Map<String, String> actionParam = new HashMap<String,String>();
  
  /**
   * Expects actionParam as an array of objects each with key and value, e.g.
   * [{key:url,value:/cb}], and a repeated key keeps its last value. When actionParam is absent the
   * existing parameters stay; when present they are replaced. A malformed entry throws
   * JSONException after earlier entries are already stored.
   */
  public void praseFromJson( JSONObject o ) throws JSONException {
	  JSONArray ja = null;
	  if( o.has( KEY_actionType )) {
	  	  actionType = o.getString( KEY_actionType );
	  }
	  if( o.has( KEY_actionParam )) {
		  ja = o.getJSONArray( KEY_actionParam );
		  actionParam.clear();
		  
		  int size = ja.length();
		  for ( int i = 0; i < size; i++ ) {
			  JSONObject jo = ja.getJSONObject( i );
			  actionParam.put( jo.getString(KEY_actionParamkey), jo.getString(KEY_actionParamValue));
		  }
		  
	  }
  }
  
  public static AppAction createByPackage( String pkg,String appKey ) {
	    AppAction action = new AppAction();
	    action.setActionType( AppAction.ActionType_callapp );
	    action.addActionParam( "package", pkg);
	    action.setAppKey( appKey );
	    return action;
  }
  
  public static AppAction createByActivity( String pkg,String activity , String appKey ) {
	    AppAction action = new AppAction();
	    action.setActionType( AppAction.ActionType_callapp );
	    action.addActionParam( "package",pkg );
	    action.addActionParam( "activity",activity );
	    action.setAppKey( appKey );
	    return action;
}
  
  public  String getActionType() {
	  return actionType;
  }
  
  public void setActionType(String actionType) {
	 this.actionType = actionType;
  }
  
  public String getAppKey() {
	  return appKey;
  }
  
  public void setAppKey( String appKey ) {
	  this.appKey = appKey;
  }
  
  /**
   * Returns the field itself, not a copy, so callers that write to it change this action.
   */
  public Map<String, String> getActionParamList(){
	  return actionParam;
  }
  
  public String getActionParam( String key ) {
	  String t = actionParam.get( key );
	  if( t == null ) {
		  // For example, a lookup for hasUserInfo also finds a parameter stored as hasuserinfo,
		  // but not the other way round.
		  t = actionParam.get( key.toLowerCase() );
	  }
	  return t ;
  }
  /**
   * Returns 0 when the key is missing or not a whole number, since Integer.parseInt throws
   * NumberFormatException for both.
   */
  public Integer getIntParam( String key ) {
	  Integer defaultValue = 0;
	  try{
		  defaultValue = Integer.parseInt( actionParam.get( key ));
	  }catch(NumberFormatException  numberFormatException ) {
		  numberFormatException.printStackTrace();
	  }
	  
	  return defaultValue;
  }
  
  public void addActionParam( String key,String value ) {
	  // Blank keys are dropped without notice; a null value is stored.
	  if( actionParam!= null && !StringUtils.isBlank( key )) {
	 	 actionParam.put( key, value );
	  }
  }
  
  public void removeActionParam(String key) {
	  if( actionParam!= null) {
		  actionParam.remove( key );
	  }
  }
  
  /**
   * Returns null instead of throwing when the JSON cannot be parsed, so callers must check the
   * result.
   */
  public static  AppAction createAppActionFromJson( JSONObject j, String appKey ) {
	  AppAction action = null;
	  try {
		 action = new AppAction();
		 action.setAppKey( appKey );
		 action.praseFromJson( j );
	  } catch (JSONException e ) {
		  DebugUtil.e( e );
		  action = null;
	  }
	  return action;
  }
  
  
}
