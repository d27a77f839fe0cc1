/*
 * Keeps the app process in the foreground state with an ongoing notification while the app is in
 * the background, and turns incoming chat messages into notifications. Start intents carry one of
 * three actions. A foreground check or a new message is debounced: a runnable is posted one second
 * later on a main-thread Handler, and it re-checks whether the app is in front before acting. A
 * stop request tears down foreground state and exits the process. From API 18 on, the service
 * registers itself as the message manager's background listener. onRongRunBackground then builds
 * private or group notifications, and the static UltraMeApplication.isRingNewmsg flag tracks
 * whether background ringing is active.
 */
package com.dalritra.android.me.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.dalritra.android.UltraApplocationWapper;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.core.R;
import com.dalritra.android.me.im.RongCloudAssortMessageManager;
import com.dalritra.android.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * 创建前台服务类
 *
 *
 */
public class ForegroundService extends Service implements RongCloudAssortMessageManager.RongRunBackgroundListener {
	/**
	 * Actions handled by handleCommand; a null intent, a blank action or any other action is
	 * ignored.
	 */
	public static final String ACTION_CHECK_FOREGROUND = "com.dalritra.android.me.CHECK_FOREGROUND";
	public static final String ACTION_NEW_MSG = "com.dalritra.android.me.NEW_ESG";
	public static final String ACTION_STOP = "com.dalritra.android.me.STOP";
	private ActivityManager activityManager;
	private NotificationManager mNM;
	/**
	 * Parameter lists used in onCreate to look up the foreground methods by reflection.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };

	private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };

	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	/**
	 * Either mStartForeground and mStopForeground are both set, or both are null and
	 * mSetForeground is set; the compat methods choose their path from this.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused across calls; each compat call overwrites them just before invoking.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	/**
	 * Last group message whose group name was missing, saved so refreshGroupsBackground can build
	 * its notification later.
	 */
	private String[] messageRong;

	/**
	 * Exceptions from the target method and access failures are logged and swallowed, so callers
	 * cannot tell whether the call took effect.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			DebugUtil.e(e);
		} catch (IllegalAccessException e) {
			DebugUtil.e(e);
		}
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
			return;
		}
		// Fallback path: setForeground(true) does not show anything, so the notification is posted
		// separately under the same id.
		mSetForegroundArgs[0] = Boolean.TRUE;
		invokeMethod(mSetForeground, mSetForegroundArgs);
		mNM.notify(id, notification);
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			// TRUE also removes the foreground notification along with the foreground state.
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
			return;
		}
		mNM.cancel(id);
		mSetForegroundArgs[0] = Boolean.FALSE;
		invokeMethod(mSetForeground, mSetForegroundArgs);
	}

	/**
	 * Cancels the id directly on every path, which also clears message notifications that
	 * setMsgNotification posted with mNM under the same id.
	 */
	void stopForegroundCompat2(int id) {
		mNM.cancel(id);
	}

	@Override
	public void onCreate() {

		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			// Looked up among the public methods of this class; when both are found, the return
			// skips the setForeground lookup.
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
			return;
		} catch (NoSuchMethodException e) {
			mStopForeground = null;
			mStartForeground = null;
		}
		try {
			mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Thrown when neither API exists, so the service cannot be created.
			throw new IllegalStateException(
					"OS doesn't have Service.startForeground OR Service.setForeground!");
		}
	}

	@Override
	public void onDestroy() {
		// Drops pending delayed checks and message runnables so none of them runs after
		// destruction.
		handler.removeCallbacks(checkBackgroundRunnable);
		handler.removeCallbacks(newMessageRunnable);
		UltraMeApplication.isRingNewmsg = false;
		stopForegroundCompat(R.string.app_name);
		stopForegroundCompat2(R.string.app_name);

		
		// Unregisters this service so background message callbacks no longer reach it.
		RongCloudAssortMessageManager.getInstance(getUltraApplication()).setRongRunBackgroundListener(null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Older platforms call onStart; both entry points route to handleCommand.
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY lets the system restart the service with a null intent, which handleCommand
		// ignores.
		return START_STICKY;
	}

	private void checkBackground() {
		if (isAppOnForeground()) {
			UltraMeApplication.isRingNewmsg = false;
			stopForegroundCompat(R.string.app_name);
			stopForegroundCompat2(R.string.app_name);

			// The listener is cleared only when the manager reports that it is initialised.
			if (RongCloudAssortMessageManager.isInit()) {
				RongCloudAssortMessageManager.getInstance(getUltraApplication()).setRongRunBackgroundListener(null);
			}
		} else {
			// Nothing is posted until the application reports it is initialised. The text depends
			// on flags: by default the ticker is click_me and the title "ME", and with
			// IS_Liaoning_Name both become liaoning_operation.
			if (getUltraApplication().isInited()) {

			    String setumString = getUltraApplication().getContext().getResources().getString(R.string.click_me);
			    String  setmeString = "ME";
			    if(MeContants.IS_Liaoning_Name){
			    	setumString = getUltraApplication().getContext().getResources().getString(R.string.liaoning_operation);
			    	setmeString = getUltraApplication().getContext().getResources().getString(R.string.liaoning_operation);
			    } else if (MeContants.IS_HeNan_logo) {
					setumString = getUltraApplication().getContext().getResources().getString(R.string.henan_operation);
					setmeString = getUltraApplication().getContext().getResources().getString(R.string.henan_operation);
				} else if(MeContants.IS_Unicom_logo){
					setumString = getUltraApplication().getContext().getResources().getString(R.string.it_platform);
					setmeString = getUltraApplication().getContext().getResources().getString(R.string.it_platform);
				}

				  int SDK_INT = android.os.Build.VERSION.SDK_INT;
			      // Below API 18 only the ticker text is shown, and isRingNewmsg and the listener
			      // are left untouched; from 18 on, the text is the title plus running_background,
			      // and message listening starts.
			      if(SDK_INT < 18) {
			    	  Notification notification = new Notification(MeContants.notifyIconRes, setumString, System.currentTimeMillis());
						PendingIntent intent = PendingIntent.getActivity(this, 0, getLaunchIntent(), Intent.FLAG_ACTIVITY_NEW_TASK);

						notification.setLatestEventInfo(this, setmeString, setumString, intent);
						notification.flags |= Notification.FLAG_NO_CLEAR; // 通知不可被清除
						startForeground(R.string.app_name, notification);
			      }else {
			    	  Notification notification = new Notification(MeContants.notifyIconRes,
								setmeString+getUltraApplication().getContext().getResources().getString(R.string.running_background),
								System.currentTimeMillis());
						PendingIntent intent = PendingIntent.getActivity(this, 0, getLaunchIntent(), Intent.FLAG_ACTIVITY_NEW_TASK);

						notification.setLatestEventInfo(this, setmeString,
								setmeString+getUltraApplication().getContext().getResources().getString(R.string.running_background), intent);
						notification.flags |= Notification.FLAG_NO_CLEAR; // 通知不可被清除

						startForeground(R.string.app_name, notification);

						UltraMeApplication.isRingNewmsg = true;

						// 监听融云
						RongCloudAssortMessageManager.getInstance(getUltraApplication()).setRongRunBackgroundListener(this);
			      }
			}
		}
	}

	/**
	 * Builds a launcher intent for MeContants.activityLauncherClass so that tapping the ongoing
	 * notification opens the app's task.
	 */
	private Intent getLaunchIntent() {
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName name = new ComponentName(getApplicationContext(), MeContants.activityLauncherClass);
		launchIntent.setComponent(name);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return launchIntent;
	}

	void handleCommand(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (StringUtils.isBlank(action)) {
				return;
			}
			if (action.equals(ACTION_CHECK_FOREGROUND)) {
				// Removing before posting collapses bursts: intents at 0, 400 and 800 ms lead to a
				// single check at about 1800 ms.
				handler.removeCallbacks(checkBackgroundRunnable);
				handler.postDelayed(checkBackgroundRunnable, 1000); // 延迟1秒
			} else if (action.equals(ACTION_NEW_MSG)) {
				Intent relink = intent.getParcelableExtra("relink");
				String title = intent.getStringExtra("title");
				String intr = intent.getStringExtra("intr");
				Bitmap icon = intent.getParcelableExtra("icon");
				// Only a relink aimed at this package is scheduled; a newer message overwrites the
				// pending one's fields and restarts the one-second delay.
				if (relink != null && isOwnTarget(relink)) {
					handler.removeCallbacks(newMessageRunnable);
					newMessageRunnable.setRelink(relink);
					newMessageRunnable.setTitle(title);
					newMessageRunnable.setIntr(intr);
					newMessageRunnable.setIcon(icon);
					handler.postDelayed(newMessageRunnable, 1000); // 延迟1秒
				}
			} else if (action.equals(ACTION_STOP)) {
				UltraMeApplication.isRingNewmsg = false;
				stopForegroundCompat(R.string.app_name);
				stopForegroundCompat2(R.string.app_name);

				// 不监听融云
				RongCloudAssortMessageManager.getInstance(getUltraApplication()).setRongRunBackgroundListener(null);

				stopSelf(); // 注销自己
				// Terminates the whole process right after stopSelf, so nothing queued on the
				// handler will run.
				System.exit(0);
			}
		}
	}

	/**
	 * Returns false when an explicit component or package names another app; an intent with
	 * neither set passes. For example, a null component and a null package give true.
	 */
	private boolean isOwnTarget(Intent i) {
		ComponentName c = i.getComponent();
		if (c != null && !getPackageName().equals(c.getPackageName())) {
			return false;
		}
		String p = i.getPackage();
		return p == null || p.equals(getPackageName());
	}

	/**
	 * Services are created on the main thread, so both runnables run there.
	 */
	private Handler handler = new Handler();
	private Runnable checkBackgroundRunnable = new Runnable() {
		public void run() {
			checkBackground();
		}
	};

	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		boolean isSuccess = false;

		// A null process list counts as not being in the foreground.
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return isSuccess;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Only the process named exactly like the package counts, and only at
			// IMPORTANCE_FOREGROUND.
			if (appProcess.processName.equals(getPackageName())
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isSuccess = true;
				break;
			}
		}
		return isSuccess;
	}

	/**
	 * A single reused instance, so setter calls from a newer intent replace values that have not
	 * been shown yet.
	 */
	private class NewMessageRunanble implements Runnable {
		private Intent relink = null;
		private String title;
		private String intr;
		private Bitmap icon;

		public void setRelink(Intent i) {
			relink = i;
			// Pins the intent to this app and adds new-task flags so the PendingIntent can start
			// it from the notification.
			relink.setPackage(getPackageName());
			relink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}

		public void setTitle(String t) {
			this.title = t;
		}

		public void setIntr(String i) {
			intr = i;
		}

		public void setIcon(Bitmap i) {
			icon = i;
		}

		public void run() {
			// Re-checks one second after the intent; if the app came to the front meanwhile, the
			// message gets no notification and foreground state is dropped.
			if (isAppOnForeground()) {
				UltraMeApplication.isRingNewmsg = false;
				stopForegroundCompat(R.string.app_name);
				stopForegroundCompat2(R.string.app_name);

				// 不监听融云
				if (RongCloudAssortMessageManager.isInit()) {
					RongCloudAssortMessageManager.getInstance(getUltraApplication()).setRongRunBackgroundListener(null);
				}
			} else {

				Intent i = relink;
				if (i != null) {
					// 触发AP提醒
					CharSequence s = intr;
					CharSequence n = title;
					
					// A blank title falls back to notify_run_new_message, and blank text falls
					// back to new_message.
					if (StringUtils.isBlank(n)) {
						n = getText(R.string.notify_run_new_message);
					}
					if (StringUtils.isBlank(s)) {
						s = getUltraApplication().getContext().getResources().getString(R.string.new_message);
					}
					Notification notification = new Notification(MeContants.notifyIconRes, s,
							System.currentTimeMillis());
					PendingIntent contentIntent = PendingIntent.getActivity(
							ForegroundService.this, 0, i, Intent.FLAG_ACTIVITY_NEW_TASK);
					notification.setLatestEventInfo(ForegroundService.this, n, s, contentIntent);
					// Uses the id R.string.app_name, so it replaces the ongoing background
					// notification instead of adding a second one.
					startForegroundCompat(R.string.app_name, notification);
				}
			}
		}
	}

	private NewMessageRunanble newMessageRunnable = new NewMessageRunanble();
	
	private final UltraMeApplication getUltraApplication() {
		// getApplication returns a wrapper, and the UltraMeApplication instance is taken from its
		// getApp.
		return (UltraMeApplication) ((UltraApplocationWapper) getApplication()).getApp();
	}

	@Override
	public void onRongRunBackground(String[] args, Map<String, String> groups) {
		// Indexes used: args[0] is the chat id, args[2] the chat type and args[5] the text.
		// Messages from the two listed ids are skipped, type "3" is notified only when
		// isGroupRing(true, id) is true, type "1" is always notified, and other types are ignored.
		if (!"sip:dalritra".equals(args[0]) && !"sip:ultrapoweroa".equals(args[0])) {
			if ("3".equals(args[2])) {
				if (getUltraApplication().getConfig().isGroupRing(true, args[0])) {
					setMsgNotification(args, 3, groups);
				}
				
			} else if ("1".equals(args[2])) {
				setMsgNotification(args, 1, groups);
			}
		}
	}

	/**
	 * 铃声提示和通知栏显示
	 * 
	 * @param args
	 * @param type
	 *            1 私聊 3 群聊
	 * @param groups
	 */
	private void setMsgNotification(String[] args, int type, Map<String, String> groups) {
		UltraMeApplication.isRingNewmsg = true;
		Notification n = new Notification(R.drawable.tubiao_icon, args[5],
				System.currentTimeMillis());

		// 通知栏显示
		PendingIntent mPendingIntent = null;
		// For a private chat the title is the name found in the manager's privates map under
		// args[0]; the same notification id replaces the ongoing one.
		if (1 == type) {
			mPendingIntent = PendingIntent.getActivity(getUltraApplication().getContext(), 0,
					getLaunchIntent1(args), Intent.FLAG_ACTIVITY_NEW_TASK);
			n.setLatestEventInfo(getUltraApplication().getContext(), RongCloudAssortMessageManager.getInstance(
					getUltraApplication()).getPrivates().get(args[0]), args[5], mPendingIntent);
			n.flags |= Notification.FLAG_NO_CLEAR; // 通知不可被清除
			mNM.notify(R.string.app_name, n);
		} else if (3 == type) {
			if (getUltraApplication().getConfig().isGroupRing(true, args[0])) {
				UltraMeApplication.isRingNewmsg = false;
			}
			// If the group name is known the notification is posted now. Otherwise the message is
			// saved, background refresh is flagged and initGroup runs on the UI thread, and
			// refreshGroupsBackground posts the notification later from the saved message.
			if (groups.get(args[0]) != null) {
				mPendingIntent = PendingIntent.getActivity(getUltraApplication().getContext(), 0,
						getLaunchIntent3(args, groups), Intent.FLAG_ACTIVITY_NEW_TASK);
				n.setLatestEventInfo(getUltraApplication().getContext(), groups.get(args[0]), args[5],
						mPendingIntent);
				n.flags |= Notification.FLAG_NO_CLEAR; // 通知不可被清除
				mNM.notify(R.string.app_name, n);
			} else {
				messageRong = args;
				RongCloudAssortMessageManager.isRefreshGroupsBackground = true;
				getUltraApplication().runOnUiThread(new InitGroupRun());
			}
		}
	}
	
	// 私聊
	private Intent getLaunchIntent1(String[] args) {
		// Opens the private chat screen with the sender id and display name.
		Intent it2 = new Intent(getUltraApplication().getContext(), MeContants.ActivityActionBarFragment);
		it2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it2.putExtra("sipId", args[0]);
		it2.putExtra("sName", RongCloudAssortMessageManager.getInstance(getUltraApplication()).getPrivates().get(args[0]));
		return it2;
	}
	
	// 群聊
	private Intent getLaunchIntent3(String[] args, Map<String, String> groups) {
		// Opens the group chat screen with the group id and its name from groups.
		Intent it2 = new Intent(getUltraApplication().getContext(), MeContants.ActivityActionBarFragment3);
		it2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it2.putExtra("gid", args[0]);
		it2.putExtra("gname", groups.get(args[0]));
		return it2;
	}
	
	@Override
	public void refreshGroupsBackground(Map<String, String> groups) {
		// Builds from messageRong saved by setMsgNotification; with null groups nothing is posted.
		Notification n = new Notification(R.drawable.tubiao_icon, messageRong[5], System.currentTimeMillis());
		if (groups != null) {
			PendingIntent mPendingIntent = PendingIntent.getActivity(getUltraApplication().getContext(), 0, 
					getLaunchIntent3(messageRong, groups), Intent.FLAG_ACTIVITY_NEW_TASK);
			n.setLatestEventInfo(getUltraApplication().getContext(), groups.get(messageRong[0]), messageRong[5], 
					mPendingIntent);
			n.flags |= Notification.FLAG_NO_CLEAR; // 通知不可被清除
			mNM.notify(R.string.app_name, n);
		}
		// The refresh flag is cleared on every call, whether or not a notification was posted.
		RongCloudAssortMessageManager.isRefreshGroupsBackground = false;
	}
	
	private class InitGroupRun implements Runnable {
		@Override
		public void run() {
			// Runs on the UI thread because setMsgNotification posts it through runOnUiThread.
			RongCloudAssortMessageManager.getInstance(getUltraApplication()).initGroup();
		}
	}
}
