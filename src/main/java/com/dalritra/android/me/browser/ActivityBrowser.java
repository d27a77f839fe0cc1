/*
 * Shows a web page in a MeWebView with a title bar, a spinner, a horizontal progress bar and an
 * optional share button. onCreate resolves the URL from the intent, optionally rewrites it with a
 * sub token fetched on a background thread, and then loads it on the UI thread through
 * loadRunnable. The web view listener drives the loading widgets: page start shows progress and
 * hides sharing, page finish hides progress and enables sharing when allowed. Back first walks the
 * web history, and activity results are handed to the web view.
 */
package com.dalritra.android.me.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.ActivityLogin;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.util.TokenUtil;

public class ActivityBrowser extends BaseActivity  implements
		View.OnClickListener {
	/**
	 * The URL to load; may be rewritten with a token before loading.
	 */
	private String realyUrl;

	private String title;
	private String appKey;
	private View titleBar;
	private ProgressBar progress;
	private ProgressBar progress_horizontal;

	private TextView titleTextView;
	private String chromeTitle;
	private String titleStyle = TITLE_STYPE_NORMAL;
	private String bottomStyle = BOTTOM_STYPE_NONE;

	private MeWebView webView;

	private ImageView share;

	private boolean shareable = false;

	public static final String TITLE_STYPE_NONE = "none";
	public static final String TITLE_STYPE_NORMAL = "normal";
	public static final String BOTTOM_STYPE_NONE = "none";
	public static final String BOTTOM_STYPE_NORMAL = "normal";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("gwy", "kkk  ActivityBrowser");
		// The intent's data URI wins over the url extra.
		if (getIntent().getData() != null) {
			realyUrl = getIntent().getData().toString();
			Log.i("gwy", "kkk  111111ActivityBrowser");
		} else {
			realyUrl = getIntent().getStringExtra("url");
			Log.i("gwy", "kkk  2222222ActivityBrowser");
		}
		boolean contains = realyUrl.contains(":");
		Log.i("gwy", "kkk  333333ActivityBrowser contains="+contains);
		if (!contains) {
			realyUrl = "http://" + realyUrl;
		}
		Log.i("gwy", "kkk  4444444ActivityBrowser");
		title = getIntent().getStringExtra("title");
		Log.i("gwy", "kkk  55555555ActivityBrowser title="+title);
		appKey = getIntent().getStringExtra("appKey");
		Log.i("gwy", "kkk  66666666ActivityBrowser appKey="+appKey);
		shareable = getIntent().getBooleanExtra("shareable", false);
		Log.i("gwy", "kkk  777777ActivityBrowser shareable="+shareable);
		// Falls back to normal when the extra is missing; only "none" hides the title bar.
		titleStyle = getIntent().getStringExtra("titleStyle");
		if (titleStyle == null) {
			titleStyle = TITLE_STYPE_NORMAL;
		}
		Log.i("gwy", "kkk  88888ActivityBrowser titleStyle="+titleStyle);
		// The layout must be set before the findViewById calls below, and titleTextView found
		// before setTitle is called at the end.
		setContentView(R.layout.activity_browser);
		share = (ImageView) findViewById(R.id.titleBar_share);
		bottomStyle = getIntent().getStringExtra("bottomStyle");
		if (bottomStyle == null) {
			bottomStyle = "none";
		}
		Log.i("gwy", "kkk  99999ActivityBrowser bottomStyle="+bottomStyle);
			webView = (MeWebView) findViewById(R.id.browser_web);
			titleBar = findViewById(R.id.titleBar);
			progress = (ProgressBar) findViewById(android.R.id.progress);
			progress_horizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
			checkTitleStyle();
			titleTextView = (TextView) findViewById(R.id.titleBar_title);

			webView.init(this);
			webView.setWebViewClientListener(webViewClientListener);

			// Session cookies are cleared on each browser launch.
			CookieSyncManager.createInstance(this);
			CookieSyncManager.getInstance().startSync();
			CookieManager.getInstance().removeSessionCookie();
			progress.setVisibility(View.VISIBLE);
			// Any non-null appKey goes through the worker thread; a blank key or a token failure
			// leaves the URL unchanged, and the page is still loaded.
			if (appKey != null) {
				Log.i("gwy", "kkk  aaaaaaaaActivityBrowser  ");
				runOnOtherThread(new Runnable() {
					@Override
					public void run() {
						if (!StringUtils.isBlank(appKey)) {
							try {
								long startTime = System.currentTimeMillis();
								// The sub token is requested for appKey with empty second and
								// third arguments, and TokenUtil.getUrl builds the new URL from
								// it.
								realyUrl = TokenUtil
										.getUrl(realyUrl, getUltraApp()
												.getAppSessionManager().getSubToken(appKey,"",""));
								DebugUtil.e("token time "
										+ (System.currentTimeMillis() - startTime));
								// the url now carries the sub token, so it is not logged
								Log.i("gwy", "kkk  bbbbbbbbbActivityBrowser");
							} catch (Exception e) {
								DebugUtil.e(e);
							}
						}
						// WebView must be driven from the UI thread, so the load is posted back
						// there.
						runOnUiThread(loadRunnable);
					}

				});
			} else {
				Log.i("gwy", "kkk  cccccccActivityBrowser ");
				loadRunnable.run();
			}
			// An empty title lets onReceivedTitle show the page's own title later.
			if (!StringUtils.isBlank(title)) {
				setTitle(title);
			} else {
				setTitle("");
			}

	}

	public void showTitleBar(final boolean b) {
		// The visibility change is posted to the UI thread through the application.
		getUltraApp().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (b) {
					titleBar.setVisibility(View.VISIBLE);
				} else {
					titleBar.setVisibility(View.GONE);
				}
			}

		});
	}

	/**
	 * Writes into the title bar text view instead of the window title, so titleTextView must
	 * already be set.
	 */
	@Override
	public void setTitle(CharSequence title) {
		titleTextView.setText(title);
	}

	private Runnable loadRunnable = new Runnable() {

		@Override
		public void run() {
			// Skips loading when the activity is finishing, e.g. when it closed while the token
			// was being fetched.
			if (!isFinishing()) {
				webView.loadUrl(realyUrl);
				Log.i("gwy", "kkk  ddddddddActivityBrowser");
			}
		}
	};

	MeWebView.WebViewClientListener webViewClientListener = new MeWebView.WebViewClientListener() {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The page title is used only when the intent supplied no title.
			chromeTitle = view.getTitle();
			if (StringUtils.isBlank(ActivityBrowser.this.title)
					&& chromeTitle != null) {
				titleTextView.setText(chromeTitle);
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progress_horizontal.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The start time is kept so onPageFinished can log the load duration.
			onPageStarted = System.currentTimeMillis();
			autoLoad();
		}

		@Override
		public void onPageFinished(WebView mWebView, String url) {
			long onPageend = System.currentTimeMillis();
			Log.e("dz", "onPageFinished " + (onPageend - onPageStarted));
			loadComplete();
		}
	};
	private long onPageStarted;

	private void autoLoad() {
		progress.setVisibility(View.VISIBLE);

		share.setVisibility(View.INVISIBLE);
		share.setEnabled(false);
		progress_horizontal.setVisibility(View.VISIBLE);

	}

	private void loadComplete() {
		progress.setVisibility(View.GONE);
		progress_horizontal.setVisibility(View.GONE);
		// Share stays hidden and disabled unless the intent set shareable=true.
		if (shareable) {
			share.setVisibility(View.VISIBLE);
			share.setEnabled(true);
		} else {
			share.setVisibility(View.INVISIBLE);
			share.setEnabled(false);
		}
		webView.setVisibility(View.VISIBLE);
	}

	private void checkTitleStyle() {
		if (titleStyle != null && titleStyle.equals(TITLE_STYPE_NONE)) {
			titleBar.setVisibility(View.GONE);
		} else {
			titleBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while the web view has history; only at the first page
		// does it reach the base handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		DebugUtil.e("ActivityBrowser onActivityResult " + requestCode + " "
				+ resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the web view's handleActivityResult on the UI thread, with
		// the original request code.
		getUltraApp().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				webView.handleActivityResult(requestCode, resultCode, data);

			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops loading and clears history and the cache, including disk files, before destroying
		// the web view.
		if (webView != null) {
			webView.stopLoading();
			webView.clearHistory();
			webView.clearCache(true);
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	/**
	 * Shares the current page URL as plain text through a chooser titled with the activity title;
	 * does nothing when the web view has no URL.
	 */
	public void onShareClick(View v) {
		String url = webView.getUrl();
		if (!StringUtils.isBlank(url)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT,
					StringUtils.getResString(R.string.share));
			intent.putExtra(Intent.EXTRA_TEXT, url);
			startActivity(Intent.createChooser(intent, getTitle()));
		}

	}

	@Override
	public void onCaBootTokenAfterTime() {
    	createOneButtonDialog(this,ActivityLogin.class);
	}

}
