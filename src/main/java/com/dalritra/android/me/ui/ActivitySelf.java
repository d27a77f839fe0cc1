/*
 * Fills the profile from Config at creation and handles two results: the signature editor, whose
 * text is saved to Config and shown, and the gallery pick, whose image is decoded, shown at once
 * and handed to SelfInfoManager for upload. The activity registers itself as the upload watcher
 * right before each upload and clears it in onDestroy. A successful upload clears the image loader
 * cache and sets the static isHead flag.
 */
package com.dalritra.android.me.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.dalritra.android.me.Config;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.im.SelfInfoManager;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.MeContactsUtils;
import com.dalritra.android.widget.CircleImageView;

import java.io.InputStream;

/**
 * The user's own profile: avatar, name, department, phones, e-mail, address and signature. The
 * signature is edited in ActivityInputEdit; tapping the avatar picks a new picture and uploads it
 * (isHead tells ActivityMore to reload the avatar).
 */
public class ActivitySelf extends BaseActivity implements View.OnClickListener, SelfInfoManager.UploadPhotoWatcher {
	/** True once the avatar was changed here; ActivityMore reloads its avatar and clears it. */
	public static boolean isHead = false;

	/**
	 * Must differ from ActivityInputEdit.ACTIVITY_INPUT_EDIT, since onActivityResult tells the two
	 * results apart by request code alone.
	 */
	private static final int REQUEST_PICK_HEAD = 2;

	private CircleImageView head;
	private TextView sign;

	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_self);
		Config config = getUltraApp().getConfig();
		head = (CircleImageView) findViewById(R.id.self_head);
		sign = (TextView) findViewById(R.id.self_sign);
		((TextView) findViewById(R.id.self_name)).setText(config.getUserName(""));
		((TextView) findViewById(R.id.self_dept)).setText(config.getUserDepart(""));
		((TextView) findViewById(R.id.self_mobile)).setText(config.getUserPhone(""));
		((TextView) findViewById(R.id.self_tel)).setText(config.getUserOfficeTel(""));
		((TextView) findViewById(R.id.self_email)).setText(config.getUserEmail(""));
		((TextView) findViewById(R.id.self_address)).setText(config.getUserWorkSpace(""));
		sign.setText(config.getUserMood(""));
		head.setOnClickListener(this);
		findViewById(R.id.self_sign_row).setOnClickListener(this);
		// Loads the large avatar of the user's own sip id into the round image.
		MeContactsUtils.setSelfInfo(this, config.getLargeHeaderUrl(config.getUserSipId("")), head);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.self_sign_row:
			Intent intent = new Intent(this, ActivityInputEdit.class);
			intent.putExtra("title", getString(R.string.self_signature));
			// The current signature is passed so the editor starts from it, with row 3 and length
			// 50 as its extras.
			intent.putExtra("text", sign.getText().toString());
			// flag carries the row's view id; the result here is matched by request code only.
			intent.putExtra("flag", R.id.self_sign_row);
			intent.putExtra("row", 3);
			intent.putExtra("length", 50);
			intent.putExtra("UserSipId", getUltraApp().getConfig().getUserSipId(""));
			startActivityForResult(intent, ActivityInputEdit.ACTIVITY_INPUT_EDIT);
			break;
		case R.id.self_head:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					REQUEST_PICK_HEAD);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data are ignored for both requests.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == ActivityInputEdit.ACTIVITY_INPUT_EDIT) {
			String text = data.getStringExtra("text");
			// The edited text becomes both the stored mood and the shown signature.
			getUltraApp().getConfig().setUserMood(text);
			sign.setText(text);
		} else if (requestCode == REQUEST_PICK_HEAD && data.getData() != null) {
			Bitmap photo = null;
			try {
				// Decodes the full picture at its original size; a failure to open or decode
				// leaves photo null and leads to the failure toast.
				InputStream in = getContentResolver().openInputStream(data.getData());
				photo = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (photo == null) {
				showToast(getString(R.string.self_head_failure));
				return;
			}
			// Shown before the upload ends, so after a failed upload the new picture still stays
			// on screen.
			head.setImageBitmap(photo);
			// The watcher is set before the upload starts so its result reaches this screen.
			getUltraApp().getSelfInfoManager().setUploadPhotoWatcher(this);
			getUltraApp().getSelfInfoManager().uploadSelfPhoto(photo);
		}
	}

	@Override
	public void onUploadSuccess() {
		// The avatar url stays the same, so the cached picture must go.
		MeContactsUtils.cleanImageLoad();
		isHead = true;
		showToast(getString(R.string.self_head_success));
	}

	@Override
	public void onUploadFail() {
		showToast(getString(R.string.self_head_failure));
	}

	@Override
	protected void onDestroy() {
		// Cleared so the manager no longer calls back into this destroyed activity.
		getUltraApp().getSelfInfoManager().setUploadPhotoWatcher(null);
		super.onDestroy();
	}

	@Override
	public void onCaBootTokenAfterTime() {
		createOneButtonDialog(this, ActivityLogin.class);
	}
}
