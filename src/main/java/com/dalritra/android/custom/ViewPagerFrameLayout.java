package com.dalritra.android.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.dalritra.android.me.im.ADBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The app tabs' notice banner: the app store's banner (com.lornerex.view.ViewPagerFrameLayout) fed
 * with the notice ads; a tap opens the ad's page in the given browser activity.
 */
public class ViewPagerFrameLayout extends com.lornerex.view.ViewPagerFrameLayout {

	public ViewPagerFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initViewPager(final Activity activity, ADBean adBean, final Class<?> browserActivity) {
		List<String> imageUrls = new ArrayList<String>();
		List<String> titles = new ArrayList<String>();
		List<OnClickListener> clicks = new ArrayList<OnClickListener>();
		if (adBean != null && adBean.getBody() != null) {
			for (final ADBean.Ad ad : adBean.getBody()) {
				imageUrls.add(ad.getImgUrl());
				titles.add(ad.getTitle());
				clicks.add(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(activity, browserActivity);
						intent.putExtra("url", ad.getUrl());
						intent.putExtra("title", ad.getTitle());
						activity.startActivity(intent);
					}
				});
			}
		}
		initViewPager(activity, imageUrls, titles, clicks);
	}
}
