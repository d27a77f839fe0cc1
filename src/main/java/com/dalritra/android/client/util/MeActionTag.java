package com.dalritra.android.client.util;

import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.app.AppAction;
import com.dalritra.android.me.app.AppActionController;
import com.dalritra.android.me.app.AppActionException;
import com.dalritra.android.me.browser.ActivityBrowser;
import com.dalritra.android.me.ui.ActivityGetSubToken;

import org.xml.sax.XMLReader;

import java.util.LinkedList;
import java.util.Map;

/**
 * Turns the action tags of an app message's HTML, e.g.
 * {@code <action type="newweb" url="/page" title="...">text</action>}, into links: the type becomes
 * the action type, the other attributes its params. A tap runs the action and opens what it names
 * (callapp through ActivityGetSubToken, newweb in ActivityBrowser).
 */
public class MeActionTag implements Html.TagHandler {
	public static final String TAG = "action";

	private String appKey;
	private AppActionController controller;
	private AppActionController.AppActionListener listener;
	/** Attributes of the tags in document order; MHtml fills it, handleTag takes from the front. */
	private LinkedList<Map<String, String>> attributes = new LinkedList<Map<String, String>>();
	private LinkedList<Integer> starts = new LinkedList<Integer>();
	private LinkedList<AppAction> actions = new LinkedList<AppAction>();

	public MeActionTag(String appKey, AppActionController controller, AppActionController.AppActionListener listener) {
		this.appKey = appKey;
		this.controller = controller;
		this.listener = listener;
	}

	void addAttributes(Map<String, String> attrs) {
		attributes.add(attrs);
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (!TAG.equalsIgnoreCase(tag)) {
			return;
		}
		if (opening) {
			AppAction action = new AppAction();
			action.setAppKey(appKey);
			Map<String, String> attrs = attributes.poll();
			if (attrs != null) {
				for (Map.Entry<String, String> e : attrs.entrySet()) {
					if ("type".equals(e.getKey())) {
						action.setActionType(e.getValue());
					} else {
						action.addActionParam(e.getKey(), e.getValue());
					}
				}
			}
			actions.push(action);
			starts.push(output.length());
		} else if (!starts.isEmpty()) {
			int start = starts.pop();
			final AppAction action = actions.pop();
			output.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					runAction(widget, action);
				}
			}, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private void runAction(View widget, AppAction action) {
		try {
			Intent intent = controller.execAction(action, listener);
			if (intent != null) {
				intent.setClass(widget.getContext(), AppAction.ActionType_callapp.equals(action.getActionType())
						? ActivityGetSubToken.class : ActivityBrowser.class);
				widget.getContext().startActivity(intent);
			}
		} catch (AppActionException e) {
			DebugUtil.e(e);
		}
	}
}
