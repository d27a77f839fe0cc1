/*
 * Builds a light app's menu tree from server JSON, recursing into each subMenu array with the same
 * appKey so nested actions belong to the same app.
 */
package com.dalritra.android.me.app;

import com.dalritra.android.debug.DebugUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a light app's bottom menu: a name and either an action or a list of sub-menus.
 * JSON: {"name":..., "action":{actionType, actionParam}, "subMenu":[...]}.
 */
public class AppMenu {
	public static final String KEY_name = "name";
	public static final String KEY_action = "action";
	public static final String KEY_subMenu = "subMenu";

	private String name;
	private AppAction action;
	private List<AppMenu> subMenuList = new ArrayList<AppMenu>();

	public static List<AppMenu> createAppMenuFromJson(JSONArray ja, String appKey) {
		List<AppMenu> list = new ArrayList<AppMenu>();
		// An entry that is not an object, or whose action or subMenu has the wrong type, is logged
		// and dropped while its siblings still parse; a missing name becomes "".
		for (int i = 0; i < ja.length(); i++) {
			try {
				JSONObject o = ja.getJSONObject(i);
				AppMenu menu = new AppMenu();
				menu.name = o.optString(KEY_name, "");
				// isNull is true for a missing key and for JSON null alike, leaving the action
				// null and the sub-menus an empty list.
				if (!o.isNull(KEY_action)) {
					menu.action = AppAction.createAppActionFromJson(o.getJSONObject(KEY_action), appKey);
				}
				if (!o.isNull(KEY_subMenu)) {
					menu.subMenuList = createAppMenuFromJson(o.getJSONArray(KEY_subMenu), appKey);
				}
				list.add(menu);
			} catch (JSONException e) {
				DebugUtil.e(e);
			}
		}
		return list;
	}

	public String getName() {
		return name;
	}

	public AppAction getAction() {
		return action;
	}

	public List<AppMenu> getSubMenuList() {
		return subMenuList;
	}
}
