/*
 * Base for the app's activities: onCreate registers this activity as the token manager's listener,
 * lets beforeCreate veto creation, sends the user to the launch screen when the application is not
 * yet initialised, and otherwise hands over to proformCreate. The final onResume either schedules
 * a process exit or calls onUltraResume, so subclasses put their setup in proformCreate and
 * onUltraResume. UI work such as toasts and the progress dialog goes through the MyHandler
 * instance as Message codes, and codes it does not handle itself reach handleOtherMessage.
 */
package com.dalritra.android.me.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dalritra.android.UltraActivity;
import com.dalritra.android.ca2.TokenManager;
import com.dalritra.android.custom.CustomDialog;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.core.R;

public abstract class BaseActivity extends UltraActivity implements
		TokenManager.CaBootTokenAfterTimeListener {

	/** 显示进度的对话框 */
	public final static int SHOW_PROGRESS_DIALOG = 0x80001;
	/** 隐藏进度的对话框 */
	public final static int HIDE_PROGRESS_DIALOG = 0x80002;
	/** 显示虚拟提示框 */
	public final static int SHOW_TOAST_DIALOG = 0x80003;
	/** 显示错误对话框 */
	public static final int SHOW_ERROR = 0x80004;
	public static final String TAG = "BaseActivity";
	/**
	 * Created with the activity, so the handler is bound to the looper of the thread that
	 * constructs it, and each message posted through it is handled there.
	 */
	private MyHandler handler = new MyHandler();
	/**
	 * Set in onCreate; onKeyDown uses it for the volume keys.
	 */
	private AudioManager audioManager;


	public UltraMeApplication getUltraApp() {
		return (UltraMeApplication) this.getUltraApplication();
	}

 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure in this sequence is reported through DebugUtil.sendError and rethrown
		// unchecked, so a failed create still ends in a crash.
		try {
			audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			getUltraApp().getTokenManager().setOnCaBootTokenAfterTimeListener(
					this);
			// proformCreate runs only when beforeCreate returned true and the application reports
			// it is initialised; when it is not initialised, the launcher is started and this
			// activity finishes.
			if (beforeCreate(savedInstanceState)) {
				if (!getUltraApp().isInited()) {
					DebugUtil.e(getClass().toString()
							+ " !getUltraApp().isInited()");
					startLauncherFirst(this);
				} else {
					proformCreate(savedInstanceState);
				}
			}
		} catch (Exception e) {
			DebugUtil.sendError(e, this);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hook for subclass setup; empty here.
	 */
	protected void proformCreate(Bundle savedInstanceState) {
	}

	/**
	 * Returns false and ends the process when the intent carries isColse=true: the activity
	 * finishes at once and System.exit(0) runs on another thread 500 ms after the finish was
	 * requested. Otherwise returns true.
	 */
	protected boolean beforeCreate(Bundle savedInstanceState) {
		boolean result = false;
		boolean isColse = getIntent().getBooleanExtra("isColse", false);
		if (isColse) {
			finish();
			this.getUltraApp().runOnOtherThreadDelay(new Runnable() {
				public void run() {
					System.exit(0);
				}

			}, 500);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 隐藏键盘
	 */
	public void hideKeyboard() {
		// With no focused view there is no window token to pass, so nothing is hidden.
		View focus = getCurrentFocus();
		if (focus == null) {
			return;
		}
		((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(focus.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 隐藏一个对话框，如果该对话框不存在不抛出异常
	 * 
	 * @param dialogId
	 */
	public void hideDialogWithoutError(int dialogId) {
		try {
			// dismissDialog throws when the id was never shown with showDialog; that exception is
			// printed and dropped.
			this.dismissDialog(dialogId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取该Activity 的上级
	 * 
	 * @return
	 */
	public BaseActivityGroup getBaseParent() {
		// Returns the hosting BaseActivityGroup, or null when the activity has no parent or the
		// parent is another kind.
		Activity parent = this.getParent();
		if (parent instanceof BaseActivityGroup) {
			parent = (BaseActivityGroup) parent;
		} else {
			parent = null;
		}
		return (BaseActivityGroup) parent;
	}

	/**
	 * 显示提示性的文本
	 * 
	 * @param str
	 */
	public void showToast(String str) {
		// The toast text is read from msg.obj when handled; toast_message only keeps a copy of the
		// last text.
		handler.toast_message = str;
		Message msg = new Message();
		msg.what = SHOW_TOAST_DIALOG;
		msg.obj = str;
		handler.sendMessage(msg);
	}

	/**
	 * Posts a message with only what set, e.g. SHOW_PROGRESS_DIALOG or HIDE_PROGRESS_DIALOG.
	 */
	protected void sendMessage(int b) {
		Message msg = new Message();
		msg.what = b;
		handler.sendMessage(msg);
	}

	/**
	 * 当进度框被关闭，或者被取消执行一些必要操作
	 * 
	 * @param dialog
	 */
	public void onProgressConcel(DialogInterface dialog) {

	}

	public Handler getHandler() {
		return handler;
	}
	/**
	 * 返回按钮处理事件
	 * 
	 * @param view
	 */
	public void onBackClick(View view) {
		this.finish();
	}

	@Override
	protected void onPause() {
		this.getUltraApp().checkForeground();
		super.onPause();
	}

	/**
	 * Routes cancellation to onProgressConcel, so subclasses override that method instead of
	 * building their own listener.
	 */
	DialogInterface.OnCancelListener onConcelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			onProgressConcel(dialog);
		}
	};

	public class MyHandler extends Handler {

		public String toast_message = "";

		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped when the handling thread is interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case SHOW_PROGRESS_DIALOG:
					try {
						// The progress dialog lives on the BaseActivityGroup parent when there is
						// one, so show and hide must target the same activity; failures such as
						// hiding a dialog never shown are printed and ignored.
						if (getBaseParent() != null) {

							getBaseParent().showDialog(SHOW_PROGRESS_DIALOG);

						} else {
							showDialog(SHOW_PROGRESS_DIALOG);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case SHOW_TOAST_DIALOG:
					Toast.makeText(getBaseContext(), (String) msg.obj,
							Toast.LENGTH_SHORT).show();
					break;
				case HIDE_PROGRESS_DIALOG:
					try {
						if (getBaseParent() != null) {
							getBaseParent().dismissDialog(SHOW_PROGRESS_DIALOG);
						} else {
							dismissDialog(SHOW_PROGRESS_DIALOG);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					// Any other what code, including SHOW_ERROR, is passed to handleOtherMessage,
					// which does nothing unless a subclass overrides it.
					handleOtherMessage(msg.what, msg);
					break;
				}
			}
		}

		/**
		 * Posts through the outer activity's handler field, which is this same instance.
		 */
		protected void sendMessage(int b) {
			Message message = new Message();
			message.what = b;
			handler.sendMessage(message);
		}

	}

	/**
	 * 重载，处理其他消息
	 * 
	 * @param what
	 * @param msg
	 */
	public void handleOtherMessage(int what, Message msg) {

	}

	/**
	 * Final so every subclass gets the exit check; subclasses hook in through onUltraResume. When
	 * the application's isExist() and isExitCheck() are both true, System.exit(1) is scheduled
	 * after 1000 ms and onUltraResume is skipped.
	 */
	@Override
	protected final void onResume() {
		super.onResume();
		try {
			if (getUltraApp().isExist() && isExitCheck()) {
				getUltraApp().runOnOtherThreadDelay(new Runnable() {
					@Override
					public void run() {
						System.exit(1);
					}
				}, 1 * 1000);
			} else {
				getUltraApp().checkForeground();
				onUltraResume();
			}
		} catch (Exception e) {
			DebugUtil.sendError(e, this);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Override to return false to keep an activity out of the exit on resume.
	 */
	public boolean isExitCheck() {
		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	protected void onUltraResume() {

	}

	/** Opens the launch screen, which comes back to the activity with its extras (relink) when it has any, and closes the activity. */
	public static void startLauncherFirst(Activity activity) {
		Intent intent = new Intent(activity,
				MeContants.activityLauncherClass);
		Intent relink = new Intent(activity.getApplicationContext(),
				activity.getClass());
		Bundle extras = activity.getIntent().getExtras();
		// Without extras, the launcher intent gets no relink extra.
		if (extras != null && relink != null) {

			relink.putExtras(extras);
			intent.putExtra("relink", relink);
		}
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Returns this activity's manifest meta-data, or null when the component is not found or
	 * declares none.
	 */
	public Bundle getMetaData() {
		ActivityInfo appInfo = null;
		try {
			appInfo = this.getPackageManager().getActivityInfo(
					getComponentName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Bundle bundle = null;
		if (appInfo != null && appInfo.metaData != null) {
			bundle = appInfo.metaData;
		}
		return bundle;
	}

	/**
	 * 按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 如果按下的是音量的上+下-键，修复系统音量不可控的问题
		boolean ret=true;
		// Volume keys are consumed here and adjust the music stream with the system volume UI
		// shown; other keys go to the default handling.
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			ret=super.onKeyDown(keyCode, event);
		break;
		}
		return ret;
	}

	/**
	 * Shows a one-button dialog with the prompt strings; pressing its button starts c and finishes
	 * this activity through toActivity.
	 */
	public void createOneButtonDialog(final Activity context, final Class c) {
		CustomDialog tokenTimeoutDialog = new CustomDialog(this, 1);
		tokenTimeoutDialog.setTitle(getUltraApp().getContext().getResources()
				.getString(R.string.prompt));
		tokenTimeoutDialog.setContent(getUltraApp().getContext().getResources()
				.getString(R.string.prompt_exception));
		tokenTimeoutDialog
		.setOnOneBtnClickListener(new CustomDialog.OneBtnClickListener() {
			
			@Override
			public void onClickBtn() {
				toActivity(context, c);
			}
		});
		//展示登录提示对话框
		tokenTimeoutDialog.show(getFragmentManager(), "");
	}

	/**
	 * Returns the dialog without showing it; the caller must show it.
	 */
	public CustomDialog createTwoButtonDialog(String title,String content,CustomDialog.TwoBtnClickListener listener){
		CustomDialog tokenTimeoutDialog = new CustomDialog(this);
		tokenTimeoutDialog.setTitle(title);
		tokenTimeoutDialog.setContent(content);
		tokenTimeoutDialog.setOnTwoBtnClickListener(listener);
		return tokenTimeoutDialog;
	}
	
	/**
	 * context is used only to build the intent; the start and the finish are done on this
	 * activity.
	 */
	public void toActivity(Activity context, Class c) {
		Intent intent = new Intent(context, c);
		startActivity(intent);
		finish();
	}
}
