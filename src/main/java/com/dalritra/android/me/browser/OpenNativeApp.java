/*
 * JS method openNativeApp: starts an activity named by a JSON parameter with "act" for the class,
 * optional "pkg" for the package and optional "params", an array of key/value objects turned into
 * string extras.
 */
package com.dalritra.android.me.browser;

import android.content.Intent;

import com.dalritra.android.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenNativeApp extends JsMethod{

	public OpenNativeApp(JsMethodManager manager) {
		super(manager);
		setMethodName("openNativeApp");
	}

	@Override
	public void exec(String callbackFunc, String paramString)
			throws JsExctption {
		JSONObject paramJsonObj;
		try {
			// A blank or literal "null" parameter, or one without "act", starts nothing and raises
			// nothing.
			if (!StringUtils.isBlank(paramString)&&	!"null".equals(paramString)) {
				paramJsonObj = new JSONObject(paramString);
				String plgId = null;
				String className = null;
				JSONArray jsonArray = null;
				if (paramJsonObj.has("pkg")) {
					plgId = paramJsonObj.getString("pkg");
				}
				if (paramJsonObj.has("act")) {
					className = paramJsonObj.getString("act");
					if (paramJsonObj.has("params")) {
						Object params_obj = paramJsonObj.get("params");
						if (params_obj instanceof JSONArray) {
							jsonArray=(JSONArray)params_obj;
						}
					}
					Intent intent=new Intent();
					// Without pkg the class is looked up in this app's own package.
					if (!StringUtils.isBlank(plgId)) { 
						intent.setClassName(plgId, className);
					} else {
						intent.setClassName(getActivity().getPackageName(),
								className);
					}
					if(jsonArray!=null){
						for (int i = 0; i < jsonArray.length(); i++) {
							Object object = jsonArray.get(i);
								// Items that are not objects or lack key or value are skipped;
								// e.g. {"key":"id","value":"7"} becomes the extra id="7".
								if(object instanceof JSONObject&&((JSONObject)object).has("key")&&((JSONObject)object).has("value")){
									JSONObject params_item=(JSONObject) object;
									String key=params_item.getString("key");
									String value=params_item.getString("value");
									intent.putExtra(key, value);
								}
							}
					}
					// Started as a new task.
					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(intent);
				}
			}
		} catch (JSONException e) {
			// Malformed JSON, or a key read with the wrong type, is reported as JsExctption.
			throw new JsExctption("params is not a json object");
		}

	
	}

}
