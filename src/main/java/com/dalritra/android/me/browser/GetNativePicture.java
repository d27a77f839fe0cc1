/*
 * JS method getNativePicture: exec registers the page's callback, takes its request code and opens
 * a chooser for an openable image; the result comes back to handleCallback, which turns the first
 * content-provider row of the chosen item into a JSON object for that callback.
 */
package com.dalritra.android.me.browser;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNativePicture extends JsMethod {

	public GetNativePicture(JsMethodManager manager) {
		super(manager);
		setMethodName("getNativePicture");
		setHasCallback(true);
	}

	@Override
	public void exec(String callbackFunc, String paramString)
			throws JsExctption {
		int requestCode = addNewCallback(callbackFunc);
		Intent pickImagesIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickImagesIntent.addCategory(Intent.CATEGORY_OPENABLE);
		pickImagesIntent.setType("image/*");
		getManager().getActivity().startActivityForResult(
				Intent.createChooser(pickImagesIntent,
						StringUtils.getResString(R.string.selectPictures)),
				requestCode);
	}

	@Override
	public Object handleCallback(int reslutCode, Intent intent)
			throws JsExctption {
		// Any result other than RESULT_OK, such as the user backing out, is reported as
		// JsExctption.CANCEL.
		if (reslutCode != Activity.RESULT_OK) {
			throw JsExctption.CANCEL;
		}
		Uri data = intent.getData();
		Cursor c = getManager().getActivity()
				.getContentResolver()
				.query(data, null, null, null, null);
		c.moveToFirst();
		 JSONObject jsonObj=new JSONObject();
		try {
			// Every column becomes a key with its string value; the cursor is closed in finally
			// even when a put fails.
			for (int i = 0; i <c.getColumnCount(); i++) {
				jsonObj.put(c.getColumnName(i), c.getString(i));
				DebugUtil.e(i+"-"+c.getColumnName(i)+"-"+c.getString(i));
			} 
		} catch (JSONException e) {
			DebugUtil.e(e);
			e.printStackTrace();
			throw new JsExctption("get callback data error");
		} finally {
			c.close();
		}
		 return jsonObj;
	} 

}
