/*
 * Holds app-wide settings: key names for stored preferences, fixed strings, feature flags, and the
 * mutable server host and ports that the static builders turn into request URLs. A static block
 * resolves several UI activity classes by name when the class loads. changeSet runs an optional
 * reflective hook and then setServerAddress, so the host and ports that setServerAddress writes
 * are applied last. Most builders take the host as a parameter, but meServerUrl3 also reads the
 * shared caServerPort, so its result depends on which address was set last.
 */
package com.dalritra.android.me;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dalritra.android.me.core.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeContants {
	public static final String PREFERENCE_NAME = "setup";
	public static final String PREFERENCE_CA_SERVER_PORT="ca_server_port";
	public static final String VALUE_ON = "true";
	public static final String VALUE_OFF = "false";
	public static final String PREFERENCE_RING = "ring";
	// 群组铃音
	public static final String PREFERENCE_GROUP_RING = "group_ring";
	public static final String PREFERENCE_SHAKE = "shake";
	public static final String PREFERENCE_AUTH_SERVER_IP = "auth_server_ip";

	public static final String PREFERENCE_INIT_VERSION = "init_version";
	public static final String PREFERENCE_FIRST_INIT = "first_init";

	// 会议室数据
	public static final String PREFERENCE_MEETINGROOM_MD5 = "meetingroom_md5";
	public static final String PREFERENCE_MEETINGROOM_DEFAULT_AREA = "meetingroom_default_area";

	/**
	 * 此地址使用需要手动在配置界面输入
	 */
	public static final String PREFERENCE_ME_SERVER_IP = "me_server_ip";
	public static final String PREFERENCE_ME_SERVER_URL = "me_server_url";

	public static final String PREFERENCE_GD_SERVER_ADDR = "gd_server_addr";

	// 模式
	public static final String PREFERENCE_MODE = "mode";

	/**
	 * Fixed at compile time, unlike httpServerPort and caServerPort, which setServerAddress
	 * overwrites.
	 */
	public static final int gdServerPort = 8086;

	// 获取签名的应用加密字段
	public static final String app_auth = "0";

	// 服务器ip Host头
	public static final String proxy_server = "";

	// 端口
	public static final String proxy_port = "";

	// 用户
	public static final String proxy_user = "";

	// 密码
	public static final String proxy_password = "";

	// 使用代理
	public static final String proxy_use = "0";

	// 是否使用ssl登录服务器
	public static final String enable_ssl = "0";

	// 信任证书
	public static final String trustStore = "client.bks";

	// 信任证书密码
	public static final String trustPass = "TRUST_PASSWORD_PLACEHOLDER";

	// 秘钥证书
	public static final String keyStore = "client.p12";

	// 秘钥证书密码
	public static final String keyPass = "KEY_PASSWORD_PLACEHOLDER";

	// 检测服务器的SIP地址
	public final static String APP_SIP = "@dalritra";
	public final static String APP_SIP2 = "sip:dalritra";
	public final static String RICHENG_SIP = "@ultrapoweroa";
	public final static String RICHENG_SIP2 = "sip:ultrapoweroa";

	// 服务器短信请求编号最大值
	public static final String limitCount = "50";

	// 每次抓取企业通讯录人数
	public static final int empLimitCount = 100;

	public static final String PREFERENCE_USERINFO = "_userInfo";
	public static final String PREFERENCE_USERINFO_SIPID = "user_sipId";
	public static final String PREFERENCE_USERINFO_LOGIN_NAME = "user_login_name";
	public static final String PREFERENCE_USERINFO_NAME = "user_name";
	public static final String PREFERENCE_USERINFO_EMAIL = "user_email";
	public static final String PREFERENCE_USERINFO_MOOD = "user_mood";
	public static final String PREFERENCE_USERINFO_PASSWORD_MD5 = "user_password_md5";
	/**
	 * 统一接口返回的
	 */
	public static final String PREFERENCE_USERINFO_CA_BOOTTOKEN = "user_ca_booktoken";
	public static final String PREFERENCE_USERINFO_DEPART = "user_depart";
	public static final String PREFERENCE_USERINFO_PHONE = "user_phone";
	public static final String PREFERENCE_USERINFO_WORKSPACE = "user_workspace";
	public static final String PREFERENCE_USERINFO_OFFICE_TEL = "user_office_tel";
	public static final String PREFERENCE_EUT_VERSION_CODE = "eut_version_code";

	/**
	 * A dotted string, separate from the int versionCode and the versionName that getAppServiceUrl
	 * takes as parameters.
	 */
	public static final String versionCode = "2.0.1.1015";

	/**
	 * Not final, so any code can change this flag and the next one at runtime; nothing in this
	 * class reads them.
	 */
	public static boolean exportUpdate = false;

	public static boolean exportUpdate_dialog = false;

	/**
	 * 圈子服务地址
	 */
	public static final String CIRCLE_URL = "http://10.10.70.72:8088/circle";

	public final static String SCHEDULE_ACTION = "com.dalritra.android.me.SCHEDULECHANGEBROADCAST";
	public final static String ACTION_ACTIVITY_LOGIN = "com.dalritra.me.ActivityLogin";

	// 应用程序启动标示
	public final static String FLAG_KEY = "com.dalritra.melite";

	public final static String ME_APP_ACTION = "com.dalritra.android.me.APP";

	public static final String VIDEO = "VIDEO";
	public static final String AUDIO = "AUDIO";
	public static final String IMAGE = "IMAGE";
	public static final String TEXT = "TEXT";

	public static final String ALL_ME_SERVER_IP = "all_me_server_ip";

	public static final String KEY_VOICE_NOTICE = "voice_notice";
	public static final String KEY_PUSHMSG_NOTICE = "pushmsg_notice";
	public static final String KEY_SHAKE_NOTICE = "shake_notice";
	public static final String KEY_SLIENCE_NOTICE = "slience_notice";

	/**
	 * 登录的帐号
	 */
	public static final String ACCOUNT_LOGIN = "account";
	public static final String MOBILE_LOGIN = "mobile";

	/**
	 * Both paths are computed once, when the class loads, from the external storage root, and
	 * currently hold the same value; each ends with a separator so a file name can be appended
	 * directly.
	 */
	public static final String SD_CACHE_URL = Environment.getExternalStorageDirectory() + File.separator + "UltraME"+ File.separator;
	public static final String CACHE_URL = Environment.getExternalStorageDirectory() + File.separator + "UltraME"+ File.separator;

	/**
	 * 数据库密码
	 */
	public static final String DB_PASSWOR = "DB_PASSWORD_PLACEHOLDER";
	/**
	 * 语言
	 */
	public static final String languateName = "language";
	public static final String languateValue = "zh";

	/**
	 * 客户端所属渠道
	 */
	public static final String operatingSystemName = "clienttype";

	/**
	 * 默认值
	 */
	public static final String operatingSystemValue = "2";
	
	/**
	 * 呼叫配置,为1视为电话系统呼叫,正常的话,应该由服务器分配
	 */
	public static final int confTypeOfApp = 1;

	public static final String sectionTypeOfApp = "gd";

	public static final String confTypeOfRunTime = "2";
	
	public static final String contactsContentFragmentAction = "com.dalritra.me.ContactsContentFragment";

	/**
	 * From here on the non-final static flags act as deployment switches; for example
	 * IS_Liaoning_Name picks which base getUpdateUrl uses.
	 */
	public static boolean isRongCloud = false;

	/* 是否是4A修改 过登入登出逻辑 */
	public static boolean is4A = false;

	/** 默认模式 */
	public static int DEF_MODE = 0;

	/** 是否修改模式 */
	public static boolean MODE_CHANGEABLE = false;

	public static boolean NEED_LOGIN_PASM = true;

	/** 是否支持创建日程 */
	public static boolean NEED_CREATE_SCHEDULE = true;

	/** 是否需要走部门通讯录权限 */
	public static boolean NEED_Depart_Book_permission = false;

	public static boolean IS_HeNan_logo = false;

	public static boolean IS_Unicom_wo = false;

	/** 是否显示"辽宁" */
	public static boolean IS_Liaoning_Name = true;

	public static boolean IS_Unicom_logo = false;

	public static boolean IS_Telecom_logo = false;

	/** 是否已经登陆通讯录 */
	public static boolean Logined_With_AddressBook = false;

	/** 上次登录的帐号 */
	public static String LastLoginAccount = "";

	/** 默认使用什么APPSTORE */
	public static String APPSTORE_PKG = "com.dalritra.android.me.ry";

	/** 应用商店主界面 */
	public static final String APPSTORE_ACT = "com.lornerex.activity.AppStoreHomeActivity";

	/** 是否全量下载应用 */
	public static boolean Enable_download_allAPP = true;

	/** 是否显示版权信息 */
	public static boolean SHOW_COPYRIGHT = false;

	/** 服务器地址 */
	public static String serverIp = "";

	public static boolean MESSAGE_IDX = true;

	/** App内部跳转 WebActivity不带token */
	public static boolean WEBURL_NO_TOKEN = false;

	/** 跳转短信 和绑定手机 */
	public static boolean Is_Need_Send_SMS = false;

	/** 忘记密码发短信 */
	public static boolean Is_Need_CheckNum = false;

	/** 公告链接 */
	public static String noticeUrl = null;

	public static boolean TOTAL_PERSON_SINGLE_AddressBook = false;

	// 定时去取消息的时间，默认是10分钟
	public static int MESSAGE_DELAYTIME = 10 * 60 * 1000;

	/**
	 * Resolved from the resource table at class load; non-final, so another drawable id can
	 * replace it at runtime.
	 */
	public static int notifyIconRes = R.drawable.tubiao_icon;

	public static boolean isFujianMobile = true;

	/**
	 * These Class fields are filled by the static block below and stay null when the named class
	 * is not in the app, so callers must check for null before use.
	 */
	public static Class<?> activityLauncherClass ;
	
	public static Class<?> activityAddrbookSeletorClass ;
	public static  Class<?> activntyImClass ;
	public static  Class<?> activntyServiceImClass ;
	public static  Class<?> activityGetSubToken ;

	public static  Class<?> activityScheduleMissionDetail ;
	public static  Class<?> activityScheduleMeetingDetail ;
	public static  Class<?> activityMain ;
	public static  Class<?> activityGroupNewSchedule ;
	public static  Class<?> ActivityActionBarFragment ;
	public static  Class<?> ActivityActionBarFragment3 ;
	
	static{
		// Each lookup has its own try, so a missing class leaves only its own field null and the
		// other lookups still run; failures are printed and never rethrown.
		try {
			activityLauncherClass = Class.forName("com.dalritra.android.me.ui.ActivityLaunch") ;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			activntyImClass = Class.forName("com.dalritra.android.me.ui.ActivityIM") ;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			activntyServiceImClass = Class.forName("com.dalritra.android.me.ui.ActivityServiceIM") ;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			activityAddrbookSeletorClass = Class.forName("com.dalritra.android.me.ui.ActivityAddrbookSeletor") ;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			activityGetSubToken = Class.forName("com.dalritra.android.me.ui.ActivityGetSubToken") ;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			activityScheduleMissionDetail = Class.forName("com.dalritra.android.me.ui.ActivityScheduleMissionDetail") ;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			activityScheduleMeetingDetail = Class.forName("com.dalritra.android.me.ui.ActivityScheduleMeetingDetail") ;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			// activityMain is bound to ActivityMain2.
			activityMain = Class.forName("com.dalritra.android.me.ui.ActivityMain2") ;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			activityGroupNewSchedule = Class.forName("com.dalritra.android.me.ui.ActivityGroupNewSchedule") ;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			ActivityActionBarFragment = Class.forName("com.dalritra.android.me.ui.ActivityActionBarFragment") ;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			ActivityActionBarFragment3 = Class.forName("com.dalritra.android.me.ui.ActivityActionBarFragment3") ;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
	}


	/**
	 * Starts equal to APPSTORE_PKG, but the two are separate mutable fields and can diverge.
	 */
	public static String pkg = "com.dalritra.android.me.ry";
	
	/**
	 * Default host, replaced by setServerAddress; the builders below take the host as a parameter,
	 * so this field matters only when callers pass it in.
	 */
	public static String meServerIp = "10.19.102.7";

	/** 用户头像地址路径 */
	public static final String MeHeadAddress = ":38092/pasm/userHead/";
	
	/**
	 * Starts equal to caServerPort and MePort.PORT; setServerAddress always gives both ports the
	 * same value.
	 */
	public static int httpServerPort = 38092;

	/**
	 * Adds no port, so any port must be part of the host argument; the trailing slash lets
	 * relative paths such as pushLog be appended directly.
	 */
	public static final String meServerUrl(String meServerIp) {
		return "http://" + meServerIp + "/MeOpen/";
	}

	public static final String meServerUrl2(String meServerIp) {
		return "http://" + meServerIp + "/";
	}

	public static int caServerPort = 38092;
	/**
	 * 统一接口访问地址
	 */
	public static final String meServerUrl3(String meServerIp) {
		// Reads caServerPort at call time, so the result follows the latest setServerAddress;
		// unlike the other builders it has no trailing slash, so an appended path needs its own
		// leading slash.
		return "http://" + meServerIp + ":" + caServerPort;
	}

	public static final String meErrorSendUrl(String meServerIp) {
		return meServerUrl(meServerIp) + "pushLog";
	}

	/**
	 * 拼接获取应用信息的地址
	 */
	public static String getAppServiceUrl(String meServerIp, String token,
			String sig, int versionCode, String versionName, String imei) {
		// Only the model and SDK values are URL-encoded; token, sig and imei are appended as
		// given, so they must already be URL-safe. The v parameter joins both version parts with a
		// dot: versionCode 12 and versionName "2.0" give v=12.2.0.
		StringBuffer sb = new StringBuffer();
		sb.append(meServerUrl(meServerIp));
		sb.append("mobile/getAppInfo?");
		sb.append("token=");
		sb.append(token);
		sb.append("&sig=");
		sb.append(sig);
		sb.append("&v=");
		sb.append(versionCode);
		sb.append(".");
		sb.append(versionName);
		sb.append("&m=");
		sb.append(URLEncoder.encode(Build.MODEL));
		sb.append("&s=");
		sb.append(URLEncoder.encode(Build.VERSION.SDK));
		sb.append("&imei=");
		sb.append(imei);

		return sb.toString();
	}

	public static String getDepartBookUrl(String meServerIp, String token,
			String sig) {
		StringBuffer sb = new StringBuffer();
		// Same pattern as getAppServiceUrl: token and sig are appended unencoded.
		sb.append(meServerUrl(meServerIp));
		sb.append("mobile/getDept?");
		sb.append("token=");
		sb.append(token);
		sb.append("&sig=");
		sb.append(sig);
		return sb.toString();

	}

	public static String getVersionUrl(String meServerIp) {
		// meServerUrl2 plus MeOpen/mobile/ gives the same prefix as meServerUrl plus mobile/, so
		// this matches the other /MeOpen/ endpoints.
		return meServerUrl2(meServerIp) + "MeOpen/mobile/getVersion";
	}

	public static String getFollowAppUrl(String meServerIp) {
		return meServerUrl(meServerIp) + "app/syncUserApps";
	}

	public static String getFollowAppData(String token, String appkey,
			int status) throws JSONException {
		// Builds a one-element array such as [{"appKey":"k","status":1}] and places it after the
		// token in a form-style string.
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("appKey", appkey);
		jsonObject.put("status", status);
		jsonArray.put(jsonObject);
		String lastData = "token=" + token + "&jsonData=" + jsonArray.toString();
		// The whole string is encoded, separators included, so '=' becomes %3D and '&' becomes %26
		// and the result is one encoded value.
		return URLEncoder.encode(lastData);
	}

	public static String getUpdateUrl(String meServerIp) {

		// With the default true the path sits under /MeOpen/; with false it sits at the server
		// root.
		if (IS_Liaoning_Name) {

			return meServerUrl(meServerIp) + "appdownload/version";
		} else {
			return meServerUrl2(meServerIp) + "appdownload/version";
		}
	}

	
	/**
	 * setServerAddress runs after the try blocks, so the saved address is applied whether or not
	 * the hook below was found or succeeded.
	 */
	public static final void changeSet(UltraMeApplication mApp){
		Class<?> clazz;
		try {
			// Looks up a public changeSet(UltraMeApplication) by reflection and invokes it with
			// the class object as receiver, which is ignored for a static method; a missing class
			// or method, or a failing call, is only printed and the hook is skipped.
			clazz = Class.forName("com.dalritra.android.me.config.GloabData");
			Method m;
			try {
				m = clazz.getMethod("changeSet", UltraMeApplication.class);
				m.invoke(clazz, mApp);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// The address saved in the settings wins over the deployment default.
		setServerAddress(mApp.getConfig().getMeServerIp());
	}

	/** Makes "host" or "host:port" (port 38092 if none) the server of every URL. */
	public static void setServerAddress(String address) {
		// Splits at the first colon. "host:8080" sets meServerIp to host and both ports to 8080,
		// while "host" keeps the whole string as host. A non-numeric port throws
		// NumberFormatException after meServerIp has already changed, leaving the ports as they
		// were; a null address throws NullPointerException here before anything changes.
		int i = address.indexOf(":");
		meServerIp = i < 0 ? address : address.substring(0, i);
		// Chained assignment: the port is stored in caServerPort and the same value is then copied
		// into httpServerPort.
		httpServerPort = caServerPort = i < 0 ? 38092 : Integer.parseInt(address.substring(i + 1));
	}
	public static String getIMEI(Context c) {
		TelephonyManager tm = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId returns null when no device id is available, and that null is passed
		// straight back.
		String deviceid = tm.getDeviceId();
		return deviceid;
	}
}
