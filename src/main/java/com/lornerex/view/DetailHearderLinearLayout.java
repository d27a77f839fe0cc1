/*
 * Builds the header of an app detail screen. It reads a HomeObject from the bundle under "app",
 * fills in the name, description, rating, hit count, size and version, and loads the logo and a
 * row of screenshots. The main button is wired by app type: light apps toggle follow through
 * FollowLightAppManager, and native apps open the download manager. The constructor registers this
 * view as the follow listener and registers two broadcast receivers, and onDestory undoes all
 * three. homeObj is mutable state shared by the click handlers, the receivers and the FollowChange
 * callback.
 */
package com.lornerex.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerex.R;
import com.lornerex.activity.AppDetailActivity;
import com.lornerex.activity.DownLoadManagerActivity;
import com.lornerex.activity.FullViewActivity;
import com.lornerex.domain.HomeObject;
import com.lornerex.service.HListServiceImp;
import com.lornerex.util.AppConfigs;
import com.lornerex.util.FollowLightAppManager;
import com.lornerex.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 详情头部
 */
public class DetailHearderLinearLayout extends LinearLayout implements
		FollowLightAppManager.FollowListener {

	/**
	 * Context given to the constructor; a screenshot tap casts it to AppDetailActivity, so it must
	 * be that activity.
	 */
	private Context mContext;
	private ImageView logo;
	private LinearLayout gallery_ll;
	private TextView opration, appName;
	private TextView appDescription; // 应用描述
	private TextView appHitsNum; // 次数
	private TextView appSize, isApp, version, isInstall;
	/**
	 * Shared Universal Image Loader singleton that loads both the logo and the screenshots.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private HomeStarLinearLayout appScore;
	/**
	 * Screenshot display options built in init: detail_default_logo is shown while loading and on
	 * empty or failed URIs, and images are cached in memory only.
	 */
	private DisplayImageOptions options;
	/**
	 * The app being shown; follow taps and FollowChange change its state, and UpdateReceiver reads
	 * it.
	 */
	private HomeObject homeObj;
	private Button download;
	/**
	 * Action UpdateReceiver listens for, with extras "appId" and boolean "downloadNumUpdate".
	 */
	public static final String sendUpdateAction = "com.lornerex.view.DetailHearderLinearLayout.SENDUPDATE";
	private UpdateReceiver updateReceiver;
	/**
	 * Action sent after a follow tap, carrying "appId" and the new "followNum".
	 */
	public final static String sendFollowNumAction = "com.appStore.action.followNum";
	/**
	 * Snapshot of installed packages taken once in init and not refreshed afterwards.
	 */
	private List<PackageInfo> packageInfoList;
	private InstallReceiver installReceiver;
	private HListServiceImp imp = new HListServiceImp();
	private FollowLightAppManager followLightAppManager;
	/**
	 * The listener is set before initView, so FollowChange can reach this view from the start;
	 * initView's receiver registrations must later be paired with onDestory.
	 */
	public DetailHearderLinearLayout(Context context, Bundle b,
			FollowLightAppManager followLightAppManager) {
		super(context);
		this.followLightAppManager = followLightAppManager;
		this.followLightAppManager.setFollowListener(this);
		initView(context, b);
	}

	/**
	 * Must be set through setClick before ishide_ll is tapped, because that handler calls click()
	 * with no null check.
	 */
	public Clickinterface clickinterface;

	public interface Clickinterface {
		void click();
	}

	private void initView(Context context, Bundle b) {
		this.mContext = context;
		LayoutInflater.from(context).inflate(
				R.layout.detail_header_linearlayout, this, true);
		init(b);
		regeisterReceiver();// 注册广播
		regeisterReceiverForInstall();
	}

	/**
	 * Call once per view: a second call replaces updateReceiver, and unRegisterReceiver then
	 * removes only the latest one.
	 */
	public void regeisterReceiver() {
		IntentFilter inf = new IntentFilter();
		inf.addAction(sendUpdateAction);
		updateReceiver = new UpdateReceiver();
		mContext.registerReceiver(updateReceiver, inf);
	}

	/**
	 * Android throws IllegalArgumentException for a receiver that is not registered, so call this
	 * at most once after regeisterReceiver.
	 */
	public void unRegisterReceiver() {
		mContext.unregisterReceiver(updateReceiver);
	}

	/**
	 * Logo URL, formed by prefixing AppConfigs.URL_PATH to the object's image path.
	 */
	private String requesturl;

	/**
	 * 逻辑处理
	 */
	private void logic(int windowheight) {
		// Loads the logo with picture_fail as its placeholder, then adds one ImageView per
		// screenshot path to gallery_ll.
		String logourl = homeObj.getImgPath();
		requesturl = new StringBuilder(String.valueOf(AppConfigs.URL_PATH)).append(logourl).toString();
		imageLoader.displayImage(requesturl, logo,
				new DisplayImageOptions.Builder()
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.showImageOnLoading(R.drawable.picture_fail)
						.showImageForEmptyUri(R.drawable.picture_fail)
						.showImageOnFail(R.drawable.picture_fail)
						.cacheInMemory(true).cacheOnDisc(false)
						.displayer(new RoundedBitmapDisplayer(0)).build());

		// An empty list adds no screenshots, leaving the gallery blank at its fixed height.
		ArrayList<String> imagelists = getAppImageList();
		for (int i = 0; i < imagelists.size(); i++) {
			final ImageView image = new ImageView(mContext);
			LinearLayout.LayoutParams lp = new LayoutParams(
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(15, 0, 15, 0);
			image.setLayoutParams(lp);
			// Size follows the window height; for 1920 px each screenshot is 960 tall and 576
			// wide, with 15 px margins on each side.
			image.getLayoutParams().height = (int) (windowheight / 2);
			image.getLayoutParams().width = (int) (0.3 * windowheight);
			image.setAdjustViewBounds(true);
			image.setImageResource(R.drawable.detail_default_logo); // 设置默认图片
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			String path = imagelists.get(i);
			// Declared final so the click listener below can capture this image's own URL.
			final String requestPath = new StringBuilder(String.valueOf(AppConfigs.URL_PATH)).append(path)
					.toString();
			imageLoader.displayImage(requestPath, image, options);
			// A tap opens FullViewActivity with the URL under "url"; overridePendingTransition
			// right after startActivity gives the zoom animation.
			image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, FullViewActivity.class);
					intent.putExtra("url", requestPath);
					mContext.startActivity(intent);
					AppDetailActivity activity = (AppDetailActivity) mContext;
					activity.overridePendingTransition(R.anim.zoom_in,
							R.anim.zoom_out);
				}
			});
			gallery_ll.addView(image);

		}

	}

	/**
	 * 初始化
	 */
	private void init(Bundle b) {
		// 获取本地安装的app列表
		packageInfoList = mContext.getPackageManager().getInstalledPackages(0);

		opration = (TextView) findViewById(R.id.theopration);

		// Everything below reads homeObj, so the bundle must hold a HomeObject under "app".
		homeObj = (HomeObject) b.getSerializable("app");

		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.detail_default_logo)
				.showImageForEmptyUri(R.drawable.detail_default_logo)
				.showImageOnFail(R.drawable.detail_default_logo)
				.cacheInMemory(true).cacheOnDisc(false)
				.displayer(new RoundedBitmapDisplayer(0)).build();

		download = (Button) findViewById(R.id.download);
		String appType = homeObj.getAppType();
		isApp = (TextView) findViewById(R.id.isapp);
		version = (TextView) findViewById(R.id.version_tv);
		isInstall = (TextView) findViewById(R.id.isinstall);
		// Any appType other than "lightApp" or "nativeApp" leaves the button with no listener and
		// isApp unset.
		if ("lightApp".equals(appType)) {
			opration.setText(R.string.attention);
			download.setText(homeObj.getOp_name());
			version.setVisibility(View.GONE);
			download.setVisibility(View.VISIBLE);

			// Picks the background by follow state per the inline comments (16, 17, 18); any other
			// value keeps the layout's background.
			switch (homeObj.getIsWhat()) {
			case 16: // 未添加
				download.setBackgroundResource(R.drawable.app_detail_btn_attention_);
				break;
			case 17: // 已添加
				download.setBackgroundResource(R.drawable.app_detail_btn_noattention_);
				break;
			case 18: // 等待中
				download.setBackgroundResource(R.drawable.app_detail_btn_wait_);
				break;
			}
			download.setTextColor(homeObj.getDetailTextColor());
			download.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// State is read at tap time; taps in state 18 or any other value do nothing,
					// so a pending request is not sent again.
					switch (homeObj.getIsWhat()) {
					case 16: // 未添加
						Log.i("Detail", "HomeObject.LIGHTAPPUNFOLLOWEDNOW");
						followLightAppManager.followApp(homeObj.getAppId(),
								"1", "0");
						// Expects loadnum to hold a decimal integer, for example "41" becoming
						// "42"; appHitsNum is assigned later in init but before any tap can
						// happen.
						int sum = Integer.valueOf(homeObj.getLoadnum());
						sum++;
						homeObj.setLoadnum(String.valueOf(sum));
						Log.i("Detail", "sum::" + String.valueOf(sum));
						appHitsNum.setText(homeObj.getLoadnum()
								+ mContext.getResources().getString(
										R.string.times));
						// Marks the button as waiting (18) until FollowChange reports the result;
						// the text and colour are read again from homeObj.
						homeObj.setIsWhat(18);
						download.setText(homeObj.getOp_name());
						download.setTextColor(homeObj.getDetailTextColor());
						download.setBackgroundResource(R.drawable.app_detail_btn_wait_);

						// Lets other screens update their follow count for this appId.
						Intent broadIntent = new Intent();
						broadIntent.setAction(sendFollowNumAction);
						broadIntent.putExtra("appId", homeObj.getAppId());
						broadIntent.putExtra("followNum", homeObj.getLoadnum());
						mContext.sendBroadcast(broadIntent);
						break;
					case 17: // 已添加
						// Unfollow sends "0", "1" and leaves the hit count unchanged.
						followLightAppManager.followApp(homeObj.getAppId(),
								"0", "1");
						homeObj.setIsWhat(18);
						download.setText(homeObj.getOp_name());
						download.setTextColor(homeObj.getDetailTextColor());
						download.setBackgroundResource(R.drawable.app_detail_btn_wait_);
						break;
					}

				}
			});
			isApp.setText(R.string.lightApplication);
		} else if ("nativeApp".equals(appType)) {
			boolean isHiddenButton = homeObj.isHiddenButton();
			if (isHiddenButton) {
				// INVISIBLE rather than GONE, so the button's space in the row is kept.
				download.setVisibility(View.INVISIBLE);
			} else {
				download.setVisibility(View.VISIBLE);
			}
			download.setText(homeObj.getOp_name());
			isApp.setText("APP");
			// Shows the version row only when an installed package name matches the app's package,
			// using the listing's version name. If nothing matches, the row keeps its layout
			// visibility.
			if (packageInfoList != null) {
				for (PackageInfo info : packageInfoList) {
					if (info.packageName.equals(homeObj.getAppPackageName())) {
						String nativeVersionName = info.versionName;
						Log.i("Detail", "nativeVersionName:"
								+ nativeVersionName);
						version.setVisibility(View.VISIBLE);
						version.setText(mContext.getResources().getString(
								R.string.version)
								+ homeObj.getVersionName());
					}
				}
			} else {
				version.setVisibility(View.GONE);
			}

			// Opens DownLoadManagerActivity with homeObj bundled under "app" inside the "theApp"
			// extra, but only when a package path exists.
			download.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(mContext,
							DownLoadManagerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("app", homeObj);
					intent.putExtra("theApp", bundle);
					String ulr2 = homeObj.getAppPackagePath();
					Log.e("DetailHeader", "AppPackagePath:  " + ulr2);
					// A null or empty package path shows the notFind toast instead of starting the
					// download.
					if (ulr2 == null || ulr2.equals("")) {
						ToastUtil.show(mContext, mContext.getResources()
								.getString(R.string.notFind));
						Log.e("DetailHeader", "服务器端文件不存在");
					} else {
						// A size of exactly "0" is also treated as missing; any other size,
						// including null, starts the download screen.
						if (homeObj.getAppsize() != null
								&& homeObj.getAppsize().equals("0")) {
							ToastUtil.show(mContext, mContext.getResources()
									.getString(R.string.notFind));
						} else {
							mContext.startActivity(intent);

						}
					}
				}
			});
		}
		appName = (TextView) findViewById(R.id.appName1);
		appDescription = (TextView) findViewById(R.id.appDiscription);
		appHitsNum = (TextView) findViewById(R.id.appHitsNum);
		appSize = (TextView) findViewById(R.id.appSize);
		appScore = (HomeStarLinearLayout) findViewById(R.id.appScore);
		appName.setText(this.homeObj.getName());
		appDescription.setText(this.homeObj.getAppDescription());
		appScore.setScore(homeObj.getRating());
		String num = homeObj.getLoadnum();
		// A null or empty count shows the zerotimes string instead of a number.
		if (num != null && !num.equals("")) {
			appHitsNum.setText(homeObj.getLoadnum()
					+ mContext.getResources().getString(R.string.times));
		} else {
			appHitsNum.setText(mContext.getResources().getString(
					R.string.zerotimes));
		}

		String size = homeObj.getAppsize();
		if (size != null && !size.equals("")) {
			// Size is shown in megabytes with "M" appended, for example "12.5" becomes "12.5M"; if
			// absent, "0M" is shown.
			appSize.setText(homeObj.getAppsize() + "M");
		} else {
			appSize.setText("0M");
		}
		logo = (ImageView) findViewById(R.id.logo);
		gallery_ll = (LinearLayout) findViewById(R.id.gallery_ll);
		LinearLayout ishide_ll = (LinearLayout) findViewById(R.id.ishide_ll);
		// Delegates the tap to whatever Clickinterface was given to setClick.
		ishide_ll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickinterface.click();
			}
		});

		// 调整头部的布局
		WindowManager windowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// The gallery height is set to half the window height before logic adds the images that
		// are sized against it.
		int windowheight = windowManager.getDefaultDisplay().getHeight();

		gallery_ll.getLayoutParams().height = (int) (windowheight / 2);
		logic(windowheight);
	}

	/**
	 * 得到应用的图片集合
	 */
	private ArrayList<String> getAppImageList() {
		ArrayList<String> imagePathList = new ArrayList<String>();
		String imagePath = this.homeObj.getAppImgPath();
		if (imagePath != null && !imagePath.equals("")) {
			// "a.png,b.png" gives two entries; String.split drops trailing empty strings, so
			// "a.png," gives one.
			String[] str = imagePath.split(",");
			for (int i = 0; i < str.length; i++) {
				imagePathList.add(str[i]);
			}
			return imagePathList;
		}
		return imagePathList;
	}

	// 收到广播，截取相应的appId和更新数量，更新数据
	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String appId = intent.getStringExtra("appId");
				boolean isUpdate = intent.getBooleanExtra("downloadNumUpdate",
						false);
				Log.e("AppStoreHome", "appId  :" + appId + "  isUpdate: "
						+ isUpdate);
				// Only an update flagged true for this appId changes the text, showing loadnum
				// plus one; homeObj's own count is left as it is.
				if (isUpdate) {
					if (homeObj.getAppId().equals(appId)) {
						int sum1 = Integer.valueOf(homeObj.getLoadnum());
						sum1++;
						appHitsNum.setText(String.valueOf(sum1)
								+ mContext.getResources().getString(
										R.string.times));
					}
				}
			}
		}
	}

	/**
	 * No work is needed when a follow request starts; the button already shows the waiting state.
	 */
	@Override
	public void FollowStart(String appId) {

	}

	@Override
	public void FollowChange(boolean isSuccess, String appId,
			String focusStatus, String oldFollowState) {
		// On success, for this app only, a focusStatus of "1" sets 17 with the noattention
		// background, and anything else sets 16 with the attention background.
		if (isSuccess) {
			if (appId.equals(homeObj.getAppId())) {
				homeObj
						.setIsWhat(focusStatus.equals("1") ? 17
								: 16);
				download.setBackgroundResource(focusStatus.equals("1") ? R.drawable.app_detail_btn_noattention_
						: R.drawable.app_detail_btn_attention_);
				download.setText(homeObj.getOp_name());
				download.setTextColor(homeObj.getDetailTextColor());
			}
		} else {
			// On failure, the state is restored from oldFollowState the same way, without checking
			// appId.
			homeObj
					.setIsWhat(oldFollowState.equals("1") ? 17
							: 16);
			download.setText(homeObj.getOp_name());
			download.setBackgroundResource(oldFollowState.equals("1") ? R.drawable.app_detail_btn_noattention_
					: R.drawable.app_detail_btn_attention_);
			download.setTextColor(homeObj.getDetailTextColor());
		}

	}

	/**
	 * Must be called exactly once when the screen is torn down, to unregister both receivers and
	 * detach the follow listener.
	 */
	public void onDestory() {
		unRegisterReceiver();
		unRegisterReceiverForInstall();
		followLightAppManager.removeFollowListener(this);
	}

	public void setClick(Clickinterface clickinterface) {
		// Stores the callback that the ishide_ll tap forwards to.
		this.clickinterface = clickinterface;
	}

	public void regeisterReceiverForInstall() {
		IntentFilter inf = new IntentFilter();
		// Package broadcasts carry a package: data URI, so the filter needs this scheme to match
		// them.
		inf.addDataScheme("package");
		inf.addAction(Intent.ACTION_PACKAGE_ADDED);
		inf.addAction(Intent.ACTION_PACKAGE_REMOVED);
		inf.addAction(Intent.ACTION_PACKAGE_INSTALL);
		installReceiver = new InstallReceiver();
		mContext.registerReceiver(installReceiver, inf);
	}

	public void unRegisterReceiverForInstall() {
		mContext.unregisterReceiver(installReceiver);
	}

	/**
	 * Logs the displayed app's package name for every install or remove broadcast, without reading
	 * the intent.
	 */
	public class InstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("Detail", "接收到广播，已安装！");
			String appPackage = homeObj.getAppPackageName();
			Log.e("Detail", appPackage);

		}
	}
}
