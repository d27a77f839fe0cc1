/*
 * Hosts one of two child activities inside a frame and swaps between them with a slide switch: off
 * shows ActivityAllApp and on shows ActivityAllMeApp. The local activity manager starts the chosen
 * child, and its decor view is placed in the container. A button launches a fixed activity in the
 * package named by MeContants.APPSTORE_PKG, or shows a toast when that launch fails. When the base
 * group reports the boot token timeout, a dialog sends the user to the login screen and closes
 * this group.
 */
package com.dalritra.android.me.ui;

import android.app.ActivityManager;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dalritra.android.custom.CustomDialog;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.base.BaseActivityGroup;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.layout.ScheduleSlipSwitch;
import com.dalritra.android.util.StringUtils;

import java.util.List;

/**
 * 所有App
 */
public class ActivityAllAppGroup extends BaseActivityGroup implements View.OnClickListener{
	private ScheduleSlipSwitch slipswitch_MSL;
	private FrameLayout container;

	@Override
	public void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_all_app_group);
		initView();
		
	}
	
	private void initView(){
		container = (FrameLayout) findViewById(R.id.frame);
		slipswitch_MSL = (ScheduleSlipSwitch) findViewById(R.id.slipswitch);
		// The switch starts off, which matches ActivityAllApp being loaded into the frame below
		// before any switch event.
		slipswitch_MSL.setSwitchState(false);
		slipswitch_MSL.setOnSwitchListener(new ScheduleSlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
					
				LocalActivityManager LAManager = getLocalActivityManager();
				// The previous child's view is cleared first, so the frame holds exactly one child
				// view after each toggle.
				container.removeAllViews();
				Window subActivity = null;
				if (!isSwitchOn){
					Intent intent = new Intent(ActivityAllAppGroup.this,ActivityAllApp.class);
					// The id "ActivityAllApp" is the same one used for the first load, so both
					// paths refer to the same child id in the local activity manager.
					subActivity = LAManager.startActivity("ActivityAllApp", intent);
				}
				else{
					Intent intent = new Intent(ActivityAllAppGroup.this,ActivityAllMeApp.class);
					subActivity = LAManager.startActivity("ActivityAllMeApp", intent);
				}
				container.addView(subActivity.getDecorView());
			}
		});
		
		Intent intentTmp = new Intent(this,ActivityAllApp.class);
		container.addView(getLocalActivityManager().startActivity("ActivityAllApp", intentTmp).getDecorView());			
		// The switch row is shown only when MeContants.Enable_download_allAPP is true; otherwise
		// the frame keeps ActivityAllApp for good.
		findViewById(R.id.schedule_switch_rl).setVisibility(MeContants.Enable_download_allAPP? View.VISIBLE: View.GONE);
		ImageButton appstore_btn = (ImageButton) findViewById(R.id.appstore_btn);
		appstore_btn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.appstore_btn:
			if(!startAppByActivity(MeContants.APPSTORE_PKG, "com.lornerex.activity.AppStoreHomeActivity", this)){
				showToast(StringUtils.getResString(R.string.not_installed_appstore));
			}
			break;

		default:
			break;
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key this returns false without calling super, so Activity's default back
		// handling in onKeyDown is not run here.
		if(keyCode != KeyEvent.KEYCODE_BACK){
			return super.onKeyDown(keyCode, event);
		} else {			
			return false;
		}
	}
	
	/**
	 * 通过activity完整路径包名启动app 
	 * @param pkg  例如：com.dalritra.android.me
	 * @param activity  例如：com.dalritra.android.me.ry.client.HomeActivity
	 */
	private boolean startAppByActivity(String pkg,String activity,Context context){
		// Returns true only when the package is installed, the explicit component resolves, and
		// startActivity has been called; every other path yields false.
		boolean flag = false;
		PackageManager manager = context.getPackageManager();
		List<PackageInfo> installedPackages = manager.getInstalledPackages(0);
		boolean flagTemp = false;
		for(int i=0;i<installedPackages.size();i++){//用于检测否安装对应的app  true表示安装<br/>
			PackageInfo pak = installedPackages.get(i);
			String name = pak.applicationInfo.packageName;
			if(name.equals(pkg)){
				flagTemp = true;
				break;
			}
		}
		// The explicit component intent carries FLAG_ACTIVITY_NEW_TASK, so it can be started from
		// a non-activity context.
		if(flagTemp){//安装成功 启动app
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ComponentName cn = new ComponentName(pkg, activity);
			intent.setComponent(cn);
			if (manager.resolveActivity(intent, 0) != null){		
				// When the target is this app's own package, the activity class must also load
				// through Class.forName, or the method returns false before starting anything.
				if(context.getPackageName().equals(pkg)){
					try {
						Class.forName(activity);
					} catch (Exception e) {
						return false;
					}
				} 
				context.startActivity(intent);
				flag = true;
			}
		} 
	
		return flag;
	}
	

	@Override
	public void onCaBootTokenAfterTime() {
		CustomDialog mDialog = new CustomDialog(this, 1);
		mDialog.setTitle(StringUtils.getResString(R.string.prompt));
		mDialog.setContent(StringUtils.getResString(R.string.prompt_exception));
		mDialog.setOnOneBtnClickListener(new CustomDialog.OneBtnClickListener() {
			@Override
			public void onClickBtn() {
				Intent i = new Intent(ActivityAllAppGroup.this, ActivityLogin.class);
				startActivity(i);
				// finish() runs right after the login screen is started, so this group does not
				// stay behind it.
				finish();
			}
		});
		mDialog.show(getFragmentManager(), "");
	}
}
