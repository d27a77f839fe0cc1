/*
 * Shows a carousel of tappable images with a title line and a row of dot indicators, built by
 * initViewPager from HomeObjects or from parallel lists. A single-thread scheduler runs ScrollTask
 * every DELAYTIME seconds. ScrollTask advances currentItem on that thread and sends message 2 to
 * handler, which moves the ViewPager on the UI thread. PageChangeListener keeps currentItem, the
 * title and the highlighted dot in step with the page shown, whether the timer or a swipe moved
 * it. onStop and onRestart stop and restart the timer.
 */
package com.lornerex.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornerex.R;
import com.lornerex.activity.AppDetailActivity;
import com.lornerex.domain.HomeObject;
import com.lornerex.util.AppConfigs;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ViewPagerFrameLayout extends FrameLayout {

	private DisplayImageOptions options;

	/**
	 * Seconds between automatic page advances; the first advance comes 1 s after scheduling.
	 */
	private final int DELAYTIME = 4;

	private List<String> titles;

	private ScheduledExecutorService scheduledExecutorService;

	private TextView tv_title;
	private List<View> imageViews;// 滑动的图片集合
	private List<View> dots;

	private ViewPager viewPager;

	/**
	 * Written by the scheduler thread in ScrollTask and by the UI thread in onPageSelected, both
	 * inside synchronized(viewPager).
	 */
	private int currentItem = 0;

	public ViewPagerFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ViewPagerFrameLayout(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Starts a fresh scheduler after onStop has shut the previous one down; ScrollTask reads
	 * imageViews, so initViewPager must have run first.
	 */
	public void onRestart() {
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1,
				DELAYTIME, TimeUnit.SECONDS);
	}

	public void onStop() {
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
	}

	private void initView(Context context) {
		// RGB_565 uses 2 bytes per pixel instead of 4, nothing is cached in memory or on disc, and
		// a corner radius of 0 leaves the images square.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).showImageOnLoading(null)
				.showImageForEmptyUri(R.drawable.img)
				.showImageOnFail(R.drawable.youhui).cacheInMemory(false)
				.cacheOnDisc(false).displayer(new RoundedBitmapDisplayer(0))
				.build();

		// attachToRoot true makes the inflated views children of this layout, which the
		// findViewById calls in initViewPager rely on.
		LayoutInflater.from(context).inflate(R.layout.viewpager_framelayout,
				this, true);
	}

	public void initViewPager(final Context context,
			final List<HomeObject> projectList) {
		List<String> imageUrls = new ArrayList<String>();
		List<String> pageTitles = new ArrayList<String>();
		List<OnClickListener> clicks = new ArrayList<OnClickListener>();
		for (int i = 0; i < projectList.size(); i++) {
			imageUrls.add(AppConfigs.URL_PATH
					+ projectList.get(i).getRecommendImgPath());
			pageTitles.add(projectList.get(i).getName() + "："
					+ projectList.get(i).getRecommendTitle());

			final int pos = i;
			clicks.add(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Intent intent = new Intent(context,
							AppDetailActivity.class);
					Bundle bundle = new Bundle();
					// The detail screen gets the HomeObject in a Bundle under "app", which is
					// itself stored under the extra "theApp".
					bundle.putSerializable("app", (Serializable) projectList.get(pos));
					intent.putExtra("theApp", bundle);
					context.startActivity(intent);

				}
			});
		}
		initViewPager(context, imageUrls, pageTitles, clicks);
	}

	/**
	 * One page per image URL, with its title and its tap action (the three lists run in parallel).
	 */
	protected void initViewPager(final Context context, List<String> imageUrls,
			List<String> pageTitles, List<OnClickListener> clicks) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageViews = new ArrayList<View>();
		dots = new ArrayList<View>();
		titles = new ArrayList<String>();
		viewPager = (ViewPager) findViewById(R.id.vp);
		LinearLayout dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
		tv_title = (TextView) findViewById(R.id.tv_title);

		final int adSize = imageUrls.size();
		// With no URLs nothing is set up: no adapter, titles, dots or scheduler.
		if (!(adSize == 0)) {
			// 一个循环,用来初始化imageviews集合
			for (int i = 0; i < adSize; i++) {

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View pageView = inflater.inflate(R.layout.item_viewpager, null);

				ImageView ad1 = (ImageView) pageView.findViewById(R.id.item_vp);
				final ProgressBar bar = (ProgressBar) pageView
						.findViewById(R.id.pb);

				ad1.setScaleType(ImageView.ScaleType.FIT_XY);
				imageLoader.displayImage(imageUrls.get(i), ad1, options);

				titles.add(pageTitles.get(i));

				ad1.setOnClickListener(clicks.get(i));

				imageViews.add(pageView);

			}

			// getDimension returns pixels as a float and the cast truncates, e.g. 10.5 becomes 10;
			// each dot is that size square with the same gap on both sides.
			int dp_7 = (int) getResources().getDimension(R.dimen.dp7);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp_7,
					dp_7);
			lp.setMargins(dp_7, 0, dp_7, 0);
			if (dotLayout.getChildCount() > 0) {
				dotLayout.removeAllViews();
			}
			for (int i = 0; i < imageViews.size(); i++) {
				ImageView dot = new ImageView(context);

				dot.setBackgroundResource(R.drawable.dot_normal);
				dotLayout.addView(dot, lp);
				dots.add(dot);
			}

			viewPager.setAdapter(new ViewAdapter());
			viewPager.setOnPageChangeListener(new PageChangeListener());

			// ViewPager does not report the initial page 0 to onPageSelected, so its title and dot
			// are set here.
			tv_title.setText(titles.get(0));
			tv_title.setTextSize(16);
			dots.get(0).setBackgroundResource(R.drawable.dot_focused);

			if (scheduledExecutorService != null) {
				scheduledExecutorService.shutdown();
			}
			scheduledExecutorService = Executors
					.newSingleThreadScheduledExecutor();
			scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1,
					DELAYTIME, TimeUnit.SECONDS);
		}
	}

	private class ScrollTask implements Runnable {

		public void run() {
			synchronized (viewPager) {
				// Runs on the scheduler thread, so it only computes the next index and leaves the
				// view change to handler; with 3 pages, index 2 wraps to (2+1)%3 = 0. With 0 pages
				// the modulo throws ArithmeticException, which ends the scheduled runs.
				currentItem = (currentItem + 1) % imageViews.size();
				handler.sendEmptyMessage(2);
			}
		}

	}

	/**
	 * Created with the no-argument constructor, so it handles messages on the Looper of the thread
	 * that constructs this view; message 2 is the only one handled.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				viewPager.setCurrentItem(currentItem);
				break;
			}
		};
	};

	private class ViewAdapter extends PagerAdapter {

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getCount() {
			return imageViews.size();
		}

		/**
		 * Pages are built up front; this adds the stored view and returns the view itself as its
		 * key, which is why isViewFromObject compares identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		/**
		 * Removed views stay in imageViews and are added again when their page comes back.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Page whose dot is highlighted; starts at 0 to match the dot initViewPager highlights.
		 */
		private int oldPosition = 0;

		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			synchronized (viewPager) {
				// Syncing currentItem makes the timer continue from a page the user swiped to:
				// after a swipe to page 1, the next tick shows page 2.
				currentItem = position;
			}

			tv_title.setText(titles.get(position));
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}

		@Override
		public void onPageScrollStateChanged(int position) {

		}
	}

}
