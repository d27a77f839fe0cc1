package com.dalritra.android.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.dalritra.android.me.UltraMeApplication;

/**
 * Tells the user of a new message: plays the new-message sound and vibrates, each only while its
 * switch on the More screen (prefs "ring" and "shake", on by default) is on.
 */
public class NewMessageNotifyUtil {
	private final UltraMeApplication mApp;
	private int newMessageRaw;

	public NewMessageNotifyUtil(UltraMeApplication app) {
		this.mApp = app;
	}

	/** The raw resource played by ringnewmsg. */
	public void setNewMessageRaw(int rawRes) {
		this.newMessageRaw = rawRes;
	}

	public void ringnewmsg() {
		if (newMessageRaw == 0 || !mApp.getConfig().isRing(true)) {
			return;
		}
		MediaPlayer player = MediaPlayer.create(mApp.getContext(), newMessageRaw);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	public void shakenewmsg() {
		if (!mApp.getConfig().isShake(true)) {
			return;
		}
		Vibrator vibrator = (Vibrator) mApp.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(new long[] { 0, 200, 100, 200 }, -1);
		}
	}
}
