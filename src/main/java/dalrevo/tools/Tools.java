package dalrevo.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalritra.android.me.Config;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplicationWapper;
import com.dalritra.android.util.StringUtils;

import java.io.File;

/**
 * Small helpers: the app's cache folder, keyboard, home screen, network state, and the text form
 * of file messages ("[TYPE]uri", TYPE one of IMAGE, AUDIO, VIDEO).
 */
public class Tools {

	private static final String[] FILE_TYPES = { MeContants.IMAGE, MeContants.AUDIO, MeContants.VIDEO };

	/** The app's cache folder (files/files/ in its private storage), ending with a separator. */
	public static String get_file_path() {
		return UltraMeApplicationWapper.getMcontext().getFilesDir().getAbsolutePath() + "/files/";
	}

	/**
	 * True if the local address book of the signed-in user with this phone number exists, i.e. that
	 * user's database file (server address + account) is there.
	 */
	public static boolean is_enterprise_file_exist(String userPhone) {
		Context c = UltraMeApplicationWapper.getMcontext();
		Config config = new Config(c);
		if (StringUtils.isBlank(userPhone) || !userPhone.equals(config.getUserPhone(""))) {
			return false;
		}
		return c.getDatabasePath(MeContants.meServerIp + "_" + config.getUserSipId("") + "_me.db").exists();
	}

	public static String getStringFormRes(Context context, int resId) {
		return context.getString(resId);
	}

	public static void show_softkey(Context context, View view) {
		view.requestFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view,
				InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hide_softkey(Context context, View view) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Sends the app to the background by showing the home screen. */
	public static void switch_home(Activity activity) {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(home);
	}

	public static int dip2px(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** True if a network connection is up. */
	public static boolean is_net_on(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The body of a file message: "[" + type + "]" + uri. */
	public static String sendFileCommandFormat(String uri, String type) {
		return "[" + type + "]" + uri;
	}

	/**
	 * {uri, type, extension} of a file message body; {body, null, null} for a text message.
	 */
	public static String[] parseReciImageBody(String body) {
		if (body != null) {
			for (String type : FILE_TYPES) {
				String head = "[" + type + "]";
				if (body.startsWith(head)) {
					String uri = body.substring(head.length());
					String name = new File(uri).getName();
					int dot = name.lastIndexOf('.');
					return new String[] { uri, type, dot < 0 ? "" : name.substring(dot + 1) };
				}
			}
		}
		return new String[] { body, null, null };
	}
}
