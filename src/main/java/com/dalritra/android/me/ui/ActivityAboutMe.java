package com.dalritra.android.me.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.DeviceUtils;
import com.dalritra.android.util.StringUtils;

/***
 * 关于
 *
 */
public class ActivityAboutMe extends BaseActivity {
	
	
	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_about_me);
		showCopyright();
		TextView version = (TextView) findViewById(R.id.version);
		version.setText(StringUtils.getResString(R.string.current_version_information)+DeviceUtils.getVersionName(this));
		// These checks are not exclusive; when several flags are true, the last matching one sets
		// the logo.
		if(MeContants.IS_HeNan_logo){
			((ImageView)findViewById(R.id.welcome_logo)).setImageResource(R.drawable.henan_logo);
		}
		if(MeContants.IS_Unicom_logo){
			((ImageView)findViewById(R.id.welcome_logo)).setImageResource(R.drawable.unicom_login_logo2);
		}
		if (MeContants.IS_Liaoning_Name) {
			((ImageView) findViewById(R.id.welcome_logo)).setImageResource(R.drawable.liaoning_logo);
		}
	}
	/**
	 * 显示版权
	 */
	private void showCopyright() {
		TextView copyright = (TextView) findViewById(R.id.copyright1);
		if (MeContants.IS_Telecom_logo && copyright != null) {
			copyright.setText(StringUtils.getResString(R.string.copyright_china_telecom));
		}
		if (copyright != null) {
			if (MeContants.SHOW_COPYRIGHT) {
				copyright.setVisibility(View.VISIBLE);
			} else {
				copyright.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCaBootTokenAfterTime() {
		// Passes ActivityLogin to the base class's one-button dialog helper.
		createOneButtonDialog(this,ActivityLogin.class);
	}
}
