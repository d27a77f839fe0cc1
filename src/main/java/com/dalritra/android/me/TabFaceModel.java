package com.dalritra.android.me;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One tab of the main screen, read from a tab activity's manifest entry (label, meta-data icon,
 * order, layoutId). Tabs sort by order, ascending.
 */
public class TabFaceModel implements Comparable<TabFaceModel> {
	private CharSequence label;
	private Drawable icon;
	private int order;
	private int layoutId;
	private String name;
	private ComponentName activity;
	private int noticeCount;

	public CharSequence getLabel() {
		return label;
	}

	public void setLabel(CharSequence label) {
		this.label = label;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	/** The tab activity's class name, also its id in the LocalActivityManager. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setActivity(ComponentName activity) {
		this.activity = activity;
	}

	/** An intent that starts the tab activity. */
	public Intent getIntent() {
		return new Intent().setComponent(activity);
	}

	public int getNoticeCount() {
		return noticeCount;
	}

	public void setNoticeCount(int noticeCount) {
		this.noticeCount = noticeCount;
	}

	@Override
	public int compareTo(TabFaceModel another) {
		return order < another.order ? -1 : (order == another.order ? 0 : 1);
	}
}
