package com.dalritra.android.widget;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalritra.android.UltraApplocationWapper;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.UltraMeApplication;

/**
 * A FragmentActivity with a menu behind its content that slides in from the left or the right
 * (a DrawerLayout): setContentView sets the content, setBehindContentView the menu, and
 * getSlidingMenu()/toggle() drive it. Like BaseActivity it sends the user to the launch screen
 * while the app is not set up, else it runs proformCreate.
 */
public abstract class SlidingActivity extends FragmentActivity {

	private DrawerLayout mDrawer;
	private FrameLayout mContent;
	private View mBehind;
	private final SlidingMenu mSlidingMenu = new SlidingMenu();

	/** The sliding menu: its side (setMode), how it is dragged open (setTouchModeAbove), toggle. */
	public class SlidingMenu {
		private int gravity = Gravity.LEFT;

		/** 0 = menu on the left, 1 = on the right. */
		public void setMode(int mode) {
			gravity = mode == 1 ? Gravity.RIGHT : Gravity.LEFT;
			if (mBehind != null) {
				((DrawerLayout.LayoutParams) mBehind.getLayoutParams()).gravity = gravity;
				mBehind.requestLayout();
			}
		}

		/** 2 = the menu cannot be dragged open; 0 (edge) and 1 (full screen) let it be dragged. */
		public void setTouchModeAbove(int mode) {
			mDrawer.setDrawerLockMode(mode == 2 ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
					: DrawerLayout.LOCK_MODE_UNLOCKED);
		}

		public void toggle() {
			if (mBehind == null) {
				return;
			}
			if (mDrawer.isDrawerOpen(mBehind)) {
				mDrawer.closeDrawer(mBehind);
			} else {
				mDrawer.openDrawer(mBehind);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDrawer = new DrawerLayout(this) {

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// a DrawerLayout takes only exact sizes; as a tab (ActivityGroup) it may be offered less
				super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
			}
		};
		mContent = new FrameLayout(this);
		mDrawer.addView(mContent, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		super.setContentView(mDrawer);
		if (!getUltraApp().isInited()) {
			BaseActivity.startLauncherFirst(this);
		} else {
			proformCreate(savedInstanceState);
		}
	}

	protected void proformCreate(Bundle savedInstanceState) {
	}

	public UltraMeApplication getUltraApp() {
		return (UltraMeApplication) ((UltraApplocationWapper) getApplication()).getApp();
	}

	@Override
	public void setContentView(int layoutResID) {
		mContent.removeAllViews();
		getLayoutInflater().inflate(layoutResID, mContent, true);
	}

	/** Sets the menu's layout; it takes 80% of the screen width. */
	public void setBehindContentView(int layoutResID) {
		if (mBehind != null) {
			mDrawer.removeView(mBehind);
		}
		mBehind = getLayoutInflater().inflate(layoutResID, mDrawer, false);
		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
		mDrawer.addView(mBehind, new DrawerLayout.LayoutParams(width,
				ViewGroup.LayoutParams.MATCH_PARENT, mSlidingMenu.gravity));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getUltraApp().checkForeground();
	}

	@Override
	protected void onPause() {
		getUltraApp().checkForeground();
		super.onPause();
	}

	public Bundle getMetaData() {
		ActivityInfo appInfo = null;
		try {
			appInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appInfo == null ? null : appInfo.metaData;
	}
}
