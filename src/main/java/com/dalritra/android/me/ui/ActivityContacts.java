/*
 * Hosts contacts as a sliding-menu screen, with a content fragment in the main frame and a menu
 * fragment in the behind view. proformCreate sets both layouts, creates the two fragments into
 * static fields and places them with one transaction, so the getters return the instances built by
 * the latest create. Hiding the title slides the whole root up and then opens contact search; a
 * result of 2 with data slides it back.
 */
package com.dalritra.android.me.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritra.android.client.fragment.ContactsContentFragment;
import com.dalritra.android.client.fragment.ContactsMenuFragment;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.layout.MProgressDialog;
import com.dalritra.android.widget.SlidingActivity;

public class ActivityContacts extends SlidingActivity
{
	/**
	 * Static, so other code can reach the current fragments; each create replaces them.
	 */
	public static ContactsContentFragment mContactsContentFragment;
	public static ContactsMenuFragment mContactsMenuFragment;
	
	private LinearLayout root;
	private RelativeLayout titleLayout;
	private TextView titleBar_title;

	public final static int REQUEST_CODE = 1;
	
	@Override
	public void proformCreate(Bundle savedInstanceState)
	{
		super.proformCreate(savedInstanceState);
		
		setContentView(R.layout.activity_find_people);
		// Must run before replaceFragment, which places the fragments created here.
		findViewById();

		setBehindContentView(R.layout.framelayout_findpeople_menu);
		initSlidingMenu();
		/**
		 * 先将Fragment创建好
		 */
		replaceFragment();

	}

	void findViewById()
	{
		root = (LinearLayout) findViewById(R.id.rootLayout);
		titleLayout = (RelativeLayout) findViewById(R.id.titleBar);
		titleBar_title = (TextView)findViewById(R.id.titleBar_title);
		mContactsContentFragment = new ContactsContentFragment();
		mContactsMenuFragment = new ContactsMenuFragment();
	}

	void initSlidingMenu()
	{
		getSlidingMenu().setMode(1);
		getSlidingMenu().setTouchModeAbove(1);
	}

	void replaceFragment()
	{
		FragmentManager mFragmentManager = this.getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragmentTransaction.replace(R.id.findPeopleContentFramelayout, mContactsContentFragment,"ContactsContentFragment");
		mFragmentTransaction.replace(R.id.findPeopleMenuFramelayout, mContactsMenuFragment,"ContactsMenuFragment");
		mFragmentTransaction.commit();
	}
	
	public void setTitleText(String text)
	{
		// Null or empty text leaves the current title as it is.
		if(TextUtils.isEmpty(text))
			return;
		titleBar_title.setText(text);
	}
	
	public void hideTitleLayout()
	{
		root.clearAnimation();
		// The negated title height moves the root up by exactly the title bar; e.g. a 48 px bar
		// gives a shift from 0 to -48 px.
		int moveHeight = -titleLayout.getHeight();
		TranslateAnimation ta = new TranslateAnimation(0, 0, 0, moveHeight);
		ta.setDuration(100);
		// fillAfter keeps the root shifted after the 100 ms animation until showTitleLayout moves
		// it back.
		ta.setFillAfter(true);
		root.startAnimation(ta);
		ta.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				
				// Search opens only after the slide ends; its result returns under REQUEST_CODE.
				ActivitySearchContacts.toActivity(ActivityContacts.this,REQUEST_CODE);
			}
		});
	}
	
	public void showTitleLayout()
	{
		int moveHeight = -titleLayout.getHeight();
		// Runs from the hidden offset back to 0, then clearAnimation drops the kept transform.
		TranslateAnimation ta = new TranslateAnimation(0, 0, moveHeight,0);
		ta.setDuration(100);
		ta.setFillAfter(true);
		root.startAnimation(ta);
		ta.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				root.clearAnimation();
			}
		});
	}

	public void toToggle(View view)
	{
		this.toggle();
	}
	
	public ContactsContentFragment getContentFragment()
	{
		return mContactsContentFragment;
	}
	
	public ContactsMenuFragment getMenuFragment()
	{
		return mContactsMenuFragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_CODE:
			// Only resultCode 2 with data restores the title; any other result leaves the root
			// shifted up.
			if(resultCode == 2 && data != null)
			{
				showTitleLayout();
			}
			break;
		default:
			break;
		}

	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Only this id gets a progress dialog; every other id returns null.
			case 524289:
				dialog = new MProgressDialog(this, false, null);
				break;
		}

		return dialog;
	}

}
