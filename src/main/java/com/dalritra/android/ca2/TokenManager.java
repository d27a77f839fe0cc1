/*
 * Logs a user in against a CA server, keeps the resulting boot token, and trades that token for
 * per-application sub tokens. Each public fetch method wraps a Runnable and hands it to
 * mApp.runOnOtherThread. The Runnable builds a GET URL, reads the reply with HttpUtil.getMsg,
 * passes it through Des3.decode and parses the JSON into a TokenBean. On success it writes the
 * token into the session manager and the profile into the app config, caches the bean and calls
 * onCaBootTokenSuccess; otherwise it calls onCaBootTokenFail with a message. Results reach callers
 * only through the listener, so it has to be set before a fetch starts, while getSubTokenCode runs
 * on the caller's thread and reports failure by throwing.
 */
package com.dalritra.android.ca2;

import android.util.Log;

import com.dalritra.android.Closeable;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.core.R;
import com.dalritra.android.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * close() holds nothing and does nothing, so calling it does not stop a fetch already handed to
 * another thread.
 */
public class TokenManager implements Closeable{

	private UltraMeApplication mApp;
	/**
	 * Receives the outcome of every boot token fetch or refresh; when null, the session and config
	 * are still updated but nobody is told.
	 */
	private CaBootTokenListener onCaBootTokenListener;
	/**
	 * Used only by getSubTokenCode, when the server answers with state 1.
	 */
	private CaBootTokenAfterTimeListener onCaBootTokenAfterTimeListener;
	/**
	 * Last boot token accepted by a fetch or refresh; null until one succeeds, and assigned on the
	 * worker thread rather than the caller's.
	 */
	private TokenBean tokenBean;
	public static final String NATIVE_SUBTOKEN_APP_KEY="ULTRAME";
	
	public TokenManager(UltraMeApplication app) {
		super();
		this.mApp = app;
	}

	@Override
	public void close() {

	}

	/**
	 * Plain login: sends the account name and the password after
	 * RASCipherUtil.RSA_android_publickey, then returns at once; the result arrives through
	 * onCaBootTokenListener.
	 */
	public void getBootTokenFromCAOnOtherThread(String ca_name,
			String ca_password) {
		mApp.runOnOtherThread(new RunnableGetBootTokenFromCA(ca_name,
				ca_password));
	}
	
	/**
	 * Same login plus the device IMEI and a check number; on success this variant stores only the
	 * account name and department id in the config, not the full profile.
	 */
	public void getBootTokenFromCAOnOtherThread(String ca_name,
			String ca_password,String ca_checknum) {
		mApp.runOnOtherThread(new RunnableGetBootTokenFromCAWithCheckNum(ca_name,
				ca_password,ca_checknum));
	}
	
	/**
	 * Same login plus an extra token sent to the server as chinaMobileToken.
	 */
	public void getBootTokenFromCAOnOtherThreadMobile(String ca_name,
			String ca_password,String token) {
		mApp.runOnOtherThread(new RunnableGetBootTokenFromCAMobile(ca_name,
				ca_password,token));
	}

	/**
	 * Renews the boot token using the one in mApp.getConfig().getCABootToken(), so a token has to
	 * be in the config first.
	 */
	public void refreshBootTokenFromCAOnOtherThread() {
		mApp.runOnOtherThread(new RunnableRefreshBootToken());
	}

	private class RunnableGetBootTokenFromCA implements Runnable {

		private String ca_name;
		private String ca_password;

		public RunnableGetBootTokenFromCA(String ca_name, String ca_password) {
			this.ca_name = ca_name;
			this.ca_password = ca_password;

		}

		@Override
		public void run() {
			// Stays null if the request, decoding or parsing throws, which sends run to the
			// failure branch below.
			TokenBean tokenBean = null;
			// Default message for any failure that raises an exception, such as a network error;
			// the checks below replace it only when a reply was parsed.
			String errorMessage = mApp.getContext().getResources()
					.getString(R.string.netFail);
			try {
				String encodePass = RASCipherUtil
						.RSA_android_publickey(ca_password);
				System.out.println("ca_name：" + ca_name);
				String getTokenUrl = "http://" + MeContants.meServerIp + ":"
						+ MeContants.caServerPort
						+ "/OpenCA/getBootToken?clientId=" + ca_name
						+ "&encodePass=" + encodePass;
				Log.e("gwy", "getTokenUrl");
				String result = HttpUtil.getMsg(getTokenUrl);
				// parseTokenBean returns null on malformed JSON or a missing required key, so a
				// null bean means the reply could not be read.
				tokenBean = parseTokenBean(Des3.decode(result));
				// A token equal to the literal text null takes the message for request state 4.
				if (tokenBean != null
						&& "null".equals(tokenBean.getTokenCode())) {
					errorMessage = RequestState.getRequestState(4).getName();
				}
				// With a real token, a nonzero state code picks that state's message; state 0
				// keeps the default, which then goes unused because success skips it.
				if (tokenBean != null && !"null".equals(tokenBean.getTokenCode())) {
					if (tokenBean.getStateCode() == 0) {
						System.out.println("GetBootTokenFromCA 获取根票据成功");
					} else {
						errorMessage = RequestState.getRequestState(
								tokenBean.getStateCode()).getName();
					}
				}
				System.out.println("GetBootTokenFromCA 获取根票据结束 ");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Success needs all three: a parsed bean, a token other than the text null, and state
			// 0; anything else, including an exception above, reports errorMessage.
			if (tokenBean != null && !"null".equals(tokenBean.getTokenCode())
					&& tokenBean.getStateCode() == 0) {
				System.out.println("GetBootTokenFromCA 获取根票mobile成功："
						+ tokenBean.getCAUserName());
				
				// Static field shared by the whole app, written before the listener is told.
				MeContants.LastLoginAccount=tokenBean.getCAUserName();
				// The session is updated before the listener fires, so a listener that reads the
				// session sees the new token.
				mApp.getAppSessionManager().setBootToken(
						tokenBean.getTokenCode());
				mApp.getAppSessionManager().storeBootToken(
						tokenBean.getTokenCode());
				
				// Profile fields missing from the reply arrive here as empty strings from
				// getJsonValue and overwrite earlier values.
				mApp.getConfig().setUserPhone(tokenBean.getMobile());
				mApp.getConfig().setUserName(tokenBean.getUsername());
				mApp.getConfig().setUserDepart(tokenBean.getDeptname());
				mApp.getConfig().setUserEmail(tokenBean.getEmail());
				mApp.getConfig().setUserWorkSpace(tokenBean.getAddress());
				mApp.getConfig().setUserOfficeTel(tokenBean.getTelephone());
				mApp.getConfig().setUserSipId(tokenBean.getCAUserName());
				mApp.getConfig().setMyMinimunDepartmentId(tokenBean.getDepId());
				
				// The cache is set only once the token is stored in the session and config.
				TokenManager.this.tokenBean=tokenBean;
				// Callbacks run on whatever thread runOnOtherThread used, not necessarily the UI
				// thread, so a listener that touches views has to switch threads itself.
				if (onCaBootTokenListener != null) {
					onCaBootTokenListener.onCaBootTokenSuccess(tokenBean);
				}
			} else {
				System.out.println("GetBootTokenFromCA 获取根票失败");
				if (onCaBootTokenListener != null) {
					onCaBootTokenListener.onCaBootTokenFail(errorMessage);
				}
			}
		}
	}

	
	/**
	 * Same flow as RunnableGetBootTokenFromCA; only the URL differs, adding chinaMobileToken.
	 */
	private class RunnableGetBootTokenFromCAMobile implements Runnable {

		private String ca_name;
		private String ca_password;
		private String token;

		public RunnableGetBootTokenFromCAMobile(String ca_name, String ca_password,String token) {
			this.ca_name = ca_name;
			this.ca_password = ca_password;
			this.token=token;
		}

		@Override
		public void run() {
			TokenBean tokenBean = null;
			String errorMessage = mApp.getContext().getResources()
					.getString(R.string.netFail);
			try {
				String encodePass = RASCipherUtil
						.RSA_android_publickey(ca_password);
				System.out.println("ca_name：" + ca_name);
				String getTokenUrl = "http://" + MeContants.meServerIp + ":"
						+ MeContants.caServerPort
						+ "/OpenCA/getBootToken?clientId=" + ca_name
						+ "&encodePass=" + encodePass
						+"&chinaMobileToken="+token;
				Log.e("gwy", "getTokenUrlxxx");
				String result = HttpUtil.getMsg(getTokenUrl);
				tokenBean = parseTokenBean(Des3.decode(result));
				Log.e("gwy", "tokenBean="+tokenBean);
				if (tokenBean != null
						&& "null".equals(tokenBean.getTokenCode())) {
					errorMessage = RequestState.getRequestState(4).getName();
				}
				if (tokenBean != null && !"null".equals(tokenBean.getTokenCode())) {
					if (tokenBean.getStateCode() == 0) {
						System.out.println("GetBootTokenFromCA 获取根票据成功");
					} else {
						errorMessage = RequestState.getRequestState(
								tokenBean.getStateCode()).getName();
					}
				}
				System.out.println("GetBootTokenFromCA 获取根票据结束 ");
			} catch (Exception e) {
				Log.e("gwy", "e="+e);
				e.printStackTrace();
			}
			if (tokenBean != null && !"null".equals(tokenBean.getTokenCode())
					&& tokenBean.getStateCode() == 0) {
				System.out.println("GetBootTokenFromCA 获取根票mobile成功："
						+ tokenBean.getCAUserName());
				
				MeContants.LastLoginAccount=tokenBean.getCAUserName();
				mApp.getAppSessionManager().setBootToken(tokenBean.getTokenCode());
				mApp.getAppSessionManager().storeBootToken(tokenBean.getTokenCode());
				
				mApp.getConfig().setUserPhone(tokenBean.getMobile());
				mApp.getConfig().setUserName(tokenBean.getUsername());
				mApp.getConfig().setUserDepart(tokenBean.getDeptname());
				mApp.getConfig().setUserEmail(tokenBean.getEmail());
				mApp.getConfig().setUserWorkSpace(tokenBean.getAddress());
				mApp.getConfig().setUserOfficeTel(tokenBean.getTelephone());
				mApp.getConfig().setUserSipId(tokenBean.getCAUserName());
				mApp.getConfig().setMyMinimunDepartmentId(tokenBean.getDepId());
				
				TokenManager.this.tokenBean=tokenBean;
				if (onCaBootTokenListener != null) {
					onCaBootTokenListener.onCaBootTokenSuccess(tokenBean);
				}
			} else {
				System.out.println("GetBootTokenFromCA 获取根票失败");
				if (onCaBootTokenListener != null) {
					onCaBootTokenListener.onCaBootTokenFail(errorMessage);
				}
			}
		}
	}
	
	
	/**
	 * Login variant that also sends the device IMEI from MeContants.getIMEI and ca_checknum.
	 */
	private class RunnableGetBootTokenFromCAWithCheckNum implements Runnable {

		private String ca_name;
		private String ca_password;
		private String ca_checknum;

		public RunnableGetBootTokenFromCAWithCheckNum(String ca_name, String ca_password,String ca_checknum) {
			this.ca_name = ca_name;
			this.ca_password = ca_password;
			this.ca_checknum=ca_checknum;
		}

		@Override
		public void run() {
			TokenBean tokenBean = null;
			String errorMessage = mApp.getContext().getResources()
					.getString(R.string.netFail);
			try {
				String encodePass = RASCipherUtil
						.RSA_android_publickey(ca_password);
				System.out.println("ca_name：" + ca_name);
				String getTokenUrl = "http://" + MeContants.meServerIp + ":"
						+ MeContants.caServerPort
						+ "/OpenCA/getBootToken?clientId=" + ca_name
						+ "&encodePass=" + encodePass+"&IMEI="
						+MeContants.getIMEI(mApp.getContext())
						+"&checkNumber="+ca_checknum;
				String result = HttpUtil.getMsg(getTokenUrl);
				tokenBean = parseTokenBean(Des3.decode(result));
				if (tokenBean != null
						&& "null".equals(tokenBean.getTokenCode())) {
					errorMessage = RequestState.getRequestState(4).getName();
				}
				if (tokenBean != null && !"null".equals(tokenBean.getTokenCode())) {
					if (tokenBean.getStateCode() == 0) {
						System.out.println("GetBootTokenFromCA 获取根票据成功");
					} else {
						errorMessage = RequestState.getRequestState(
								tokenBean.getStateCode()).getName();
					}
				}
				System.out.println("GetBootTokenFromCA 获取根票据结束 ");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (tokenBean != null && !"null".equals(tokenBean.getTokenCode())
					&& tokenBean.getStateCode() == 0) {
				System.out.println("GetBootTokenFromCA 获取根票mobile成功："
						+ tokenBean.getCAUserName());
				
				MeContants.LastLoginAccount=tokenBean.getCAUserName();
				mApp.getAppSessionManager().setBootToken(tokenBean.getTokenCode());
				mApp.getAppSessionManager().storeBootToken(tokenBean.getTokenCode());
				
				// Reaches the config through the session manager's app rather than mApp;
				// setUserName gets the CA account name here, whereas the other variants use the
				// username field.
				mApp.getAppSessionManager().getApp().getConfig()
				        .setUserName(tokenBean.getCAUserName());
				mApp.getAppSessionManager().getApp().getConfig()
		                .setMyMinimunDepartmentId(tokenBean.getDepId());
				
				TokenManager.this.tokenBean=tokenBean;
				if (onCaBootTokenListener != null) {
					onCaBootTokenListener.onCaBootTokenSuccess(tokenBean);
				}
			} else {
				System.out.println("GetBootTokenFromCA 获取根票失败");
				if (onCaBootTokenListener != null) {
					onCaBootTokenListener.onCaBootTokenFail(errorMessage);
				}
			}
		}
	}

	/**
	 * Uses the stored boot token instead of credentials, then applies the same success handling as
	 * a full login.
	 */
	private class RunnableRefreshBootToken implements Runnable {

		@Override
		public void run() {
			TokenBean tokenBean = null;
			String errorMessage = mApp.getContext().getResources()
					.getString(R.string.netFail);
			try {
				String refreshTokenUrl = "http://" + MeContants.meServerIp
						+ ":" + MeContants.caServerPort
						+ "/OpenCA/refreshBootToken?bootToken="
						+ mApp.getConfig().getCABootToken();
				Log.e("gwy", "refreshTokenUrl");
				String result = HttpUtil.getMsg(refreshTokenUrl);
				tokenBean = parseTokenBean(Des3.decode(result));
				if (tokenBean != null
						&& "null".equals(tokenBean.getTokenCode())) {
					errorMessage = RequestState.getRequestState(4).getName();
				}
				// Unlike the login runnables, a nonzero state sets the message even when the token
				// is the text null: a reply with token null and state 2 reports state 2's message
				// rather than state 4's.
				if (tokenBean != null && tokenBean.getStateCode() != 0) {
					errorMessage = RequestState.getRequestState(
							tokenBean.getStateCode()).getName();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (tokenBean != null && !"null".equals(tokenBean.getTokenCode())
					&& tokenBean.getStateCode() == 0) {
				MeContants.LastLoginAccount=tokenBean.getCAUserName();
				mApp.getAppSessionManager().setBootToken(
						tokenBean.getTokenCode());
				mApp.getAppSessionManager().storeBootToken(
						tokenBean.getTokenCode());
				mApp.getConfig().setUserPhone(tokenBean.getMobile());
				mApp.getConfig().setUserName(tokenBean.getUsername());
				mApp.getConfig().setUserDepart(tokenBean.getDeptname());
				mApp.getConfig().setUserEmail(tokenBean.getEmail());
				mApp.getConfig().setUserWorkSpace(tokenBean.getAddress());
				mApp.getConfig().setUserOfficeTel(tokenBean.getTelephone());
				mApp.getConfig().setUserSipId(tokenBean.getCAUserName());
				mApp.getConfig().setMyMinimunDepartmentId(tokenBean.getDepId());
				TokenManager.this.tokenBean=tokenBean;
				if (onCaBootTokenListener != null) {
					onCaBootTokenListener.onCaBootTokenSuccess(tokenBean);
				}
			} else {
				if (onCaBootTokenListener != null) {
					onCaBootTokenListener.onCaBootTokenFail(errorMessage);
				}
			}
		}

	}

	/**
	 * Runs the HTTP request on the calling thread and either returns a value or throws; it never
	 * uses onCaBootTokenListener.
	 */
	public String getSubTokenCode(String appKey, String bootTokenCode,String systemkey,String appName)
			throws Exception {
		// bootTokenCode must be non-null, not blank and free of leading or trailing whitespace: "
		// abc" has length 4 but trims to 3, so it is rejected by the exception at the end.
		if (bootTokenCode != null&&!"".equals(bootTokenCode.trim())
				&&bootTokenCode.length()==bootTokenCode.trim().length()) {
			String getTokenUrl = "http://" + MeContants.meServerIp + ":"
					+ MeContants.caServerPort + "/OpenCA/getSubToken?appCode="
					+ appKey + "&bootToken=" + bootTokenCode+"&systemKey="+systemkey+"&appName="+appName;
			SubTokenBean subTokenBean = parseSubTokenBean(Des3
					.decode(HttpUtil.getMsg(getTokenUrl)));
			// Null means the reply could not be parsed, reported with the network failure message.
			if (subTokenBean == null) {
				throw new Exception(mApp.getContext().getResources()
						.getString(R.string.netFail));
			}
			Log.i("dz", "subtoken  state code = " + subTokenBean.getStateCode());
			Log.i("gwy", "获取tokenUrl");
			// State 0 returns the sub token; state 5 returns the text "5" instead of a token, so
			// callers must check for that value; state 1 first notifies
			// onCaBootTokenAfterTimeListener if one is set; every other state throws with the
			// server's message.
			if (subTokenBean.getStateCode() == 0) {
				return subTokenBean.getSubTokenCode();
			} else if(subTokenBean.getStateCode() == 5){
				return subTokenBean.getStateCode()+"";
			} else if(subTokenBean.getStateCode() == 1&&onCaBootTokenAfterTimeListener != null){
				onCaBootTokenAfterTimeListener.onCaBootTokenAfterTime();
				throw new Exception(subTokenBean.getErrorMessage());
			}else {
				throw new Exception(subTokenBean.getErrorMessage());
			}
		} else {
			throw new Exception("参数非法");
		}
	}

	/**
	 * state, account, mobile and password are read with getString and are required, so a missing
	 * one or a non-integer state returns null; the other keys go through getJsonValue and default
	 * to an empty string.
	 */
	private TokenBean parseTokenBean(String obj) {
		TokenBean tokenBean = null;
		try {
			JSONObject object = new JSONObject(obj);
			tokenBean = new TokenBean();
			tokenBean.setStateCode(Integer.parseInt(object.getString("state")));
			tokenBean.setCAUserName(object.getString("account"));
			tokenBean.setMobile(object.getString("mobile"));
			
			String password=object.getString("password");
			// The password loses its first and last characters: "xab1y" becomes "ab1", and
			// anything shorter than two characters becomes empty.
			if(password.length()<2)
				tokenBean.setPassword("");
			else
				tokenBean.setPassword(password.substring(1,password.length()-1));
			tokenBean.setUsername(getJsonValue(object, "username"));
			tokenBean.setTokenCode(getJsonValue(object, "tokenCode"));
			tokenBean.setAddress(getJsonValue(object, "address"));
			tokenBean.setDeptname(getJsonValue(object, "deptname"));
			tokenBean.setEmail(getJsonValue(object, "email"));
			tokenBean.setPortralurl(getJsonValue(object, "portralurl"));
			tokenBean.setTelephone(getJsonValue(object, "telephone"));
			tokenBean.setDepId(getJsonValue(object, "deptid"));

		} catch (NumberFormatException e) {
			e.printStackTrace();
			tokenBean = null;
		} catch (JSONException e) {
			e.printStackTrace();
			tokenBean = null;
		}
		return tokenBean;
	}
	
	/**
	 * Returns an empty string rather than null or an exception when obj is null, the key is absent
	 * or reading fails, so the result is not null.
	 */
	public String getJsonValue(JSONObject obj, String key){
		String value = "";
		try {
			if(obj != null ){
				if(obj.has(key)){
					value = obj.getString(key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * state, message and subToken are all required; a missing key or a non-integer state returns
	 * null, which getSubTokenCode turns into a network-failure exception.
	 */
	private SubTokenBean parseSubTokenBean(String obj) {
		SubTokenBean subTokenBean = null;
		try {
			JSONObject jsonObject = new JSONObject(obj);
			subTokenBean = new SubTokenBean();
			subTokenBean.setStateCode(Integer.parseInt(jsonObject
					.getString("state")));
			subTokenBean.setErrorMessage(jsonObject.getString("message"));
			subTokenBean.setSubTokenCode(jsonObject.getString("subToken"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			subTokenBean = null;
		} catch (JSONException e) {
			e.printStackTrace();
			subTokenBean = null;
		}
		return subTokenBean;
	}

	/**
	 * Replaces any earlier listener; only one receives results.
	 */
	public void setOnCaBootTokenListener(
			CaBootTokenListener onCaBootTokenListener) {
		this.onCaBootTokenListener = onCaBootTokenListener;
	}

	/**
	 * A fetch with a listener set ends in one of these: success gets the parsed bean, failure gets
	 * the chosen message.
	 */
	public interface CaBootTokenListener {
		// 获取或刷新根票据成功/失败
		public void onCaBootTokenSuccess(TokenBean tokenBean);

		public void onCaBootTokenFail(String message);
	}

	/**
	 * Fired by getSubTokenCode just before it throws for state 1.
	 */
	public interface CaBootTokenAfterTimeListener {
		// 需要刷新根票
		public void onCaBootTokenAfterTime();
	}

	public CaBootTokenAfterTimeListener getOnCaBootTokenAfterTimeListener() {
		return onCaBootTokenAfterTimeListener;
	}

	public void setOnCaBootTokenAfterTimeListener(
			CaBootTokenAfterTimeListener onCaBootTokenAfterTimeListener) {
		this.onCaBootTokenAfterTimeListener = onCaBootTokenAfterTimeListener;
	}

	/** Clears the listener if it is still the given one (a screen that is going away). */
	public void removeOnCaBootTokenAfterTimeListener(CaBootTokenAfterTimeListener listener) {
		// Compares by identity, so a listener installed later by another screen is left in place.
		if (onCaBootTokenAfterTimeListener == listener) {
			onCaBootTokenAfterTimeListener = null;
		}
	}
	
	/**
	 * Returns null until a fetch or refresh succeeds.
	 */
	public TokenBean getTokenBean() {
		return tokenBean;
	}
}
