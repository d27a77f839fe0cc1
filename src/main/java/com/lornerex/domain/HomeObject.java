/*
 * Holds one store app's data in plain fields filled by setters, plus isWhat, the state of its
 * action button. getOp_name, getOp_Image and getDetailTextColor each switch on isWhat when called,
 * so after setIsWhat the next call already reflects the new state and nothing else needs updating.
 * hiddenButton is kept apart from isWhat: setIsWhat never changes it, so code that changes the
 * state sets both.
 */
package com.lornerex.domain;

import com.lornerex.R;

import java.io.Serializable;

/**
 * One store app as the lists, the banner and the detail screen show it. isWhat is the state of its
 * action button: 1 download, 2 update, 3 installed and up to date (button hidden), 16 light app
 * not followed, 17 followed, 18 follow request pending. The button's text, icon and detail text
 * colour follow isWhat at the time they are asked for.
 */
public class HomeObject implements Serializable {

	/**
	 * A fixed serialVersionUID keeps instances serialized before a recompile readable afterwards,
	 * as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The six accepted values of isWhat; any other value falls to the default branches below,
	 * which give an empty label, no icon and dark grey text.
	 */
	public static final int DOWNLOAD = 1;
	public static final int UPDATE = 2;
	public static final int INSTALLED = 3;
	public static final int LIGHT_NOT_FOLLOWED = 16;
	public static final int LIGHT_FOLLOWED = 17;
	public static final int LIGHT_WAITING = 18;

	private String appId;
	private String name;
	private String imgPath;
	private String appPackagePath;
	private String appPackageName;
	private String version;
	private String versionName;
	private String loadnum;
	private String appsize;
	private String appDescription;
	private String appImgPath;
	private String appType;
	private String focusflag;
	private String recommendImgPath;
	private String recommendTitle;
	private int rating;
	/**
	 * A new object starts as DOWNLOAD, so until a state is set it shows the download label and
	 * icon.
	 */
	private int isWhat = DOWNLOAD;
	private boolean hiddenButton;

	/**
	 * Gives the button label for the current state; a value outside the six constants gives an
	 * empty string.
	 */
	public String getOp_name() {
		switch (isWhat) {
		case DOWNLOAD:
			return "下载";
		case UPDATE:
			return "更新";
		case INSTALLED:
			return "已安装";
		case LIGHT_NOT_FOLLOWED:
			return "关注";
		case LIGHT_FOLLOWED:
			return "取消关注";
		case LIGHT_WAITING:
			return "等待中";
		default:
			return "";
		}
	}

	/** The row icon of the action button, or 0 for none. */
	public int getOp_Image() {
		// INSTALLED and LIGHT_WAITING have no icon and return 0, the same as an unknown state.
		switch (isWhat) {
		case DOWNLOAD:
			return R.drawable.btn_list_ico_down_normal;
		case UPDATE:
			return R.drawable.btn_list_ico_up_normal;
		case LIGHT_NOT_FOLLOWED:
			return R.drawable.btn_list_ico_follow_normal;
		case LIGHT_FOLLOWED:
			return R.drawable.btn_list_ico_del_normal;
		default:
			return 0;
		}
	}

	/** Text colour of the detail screen's button: white on the follow button, grey otherwise. */
	public int getDetailTextColor() {
		// By case: LIGHT_NOT_FOLLOWED, DOWNLOAD and UPDATE give opaque white; LIGHT_WAITING gives
		// mid grey 0xFF888888; INSTALLED, LIGHT_FOLLOWED and any other value give dark grey
		// 0xFF333333. All are ARGB ints with full alpha, ready for setTextColor.
		switch (isWhat) {
		case LIGHT_NOT_FOLLOWED:
		case DOWNLOAD:
		case UPDATE:
			return 0xFFFFFFFF;
		case LIGHT_WAITING:
			return 0xFF888888;
		default:
			return 0xFF333333;
		}
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String getAppPackagePath() {
		return appPackagePath;
	}

	public void setAppPackagePath(String appPackagePath) {
		this.appPackagePath = appPackagePath;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getLoadnum() {
		return loadnum;
	}

	public void setLoadnum(String loadnum) {
		this.loadnum = loadnum;
	}

	public String getAppsize() {
		return appsize;
	}

	public void setAppsize(String appsize) {
		this.appsize = appsize;
	}

	public String getAppDescription() {
		return appDescription;
	}

	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	public String getAppImgPath() {
		return appImgPath;
	}

	public void setAppImgPath(String appImgPath) {
		this.appImgPath = appImgPath;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getFocusflag() {
		return focusflag;
	}

	public void setFocusflag(String focusflag) {
		this.focusflag = focusflag;
	}

	public String getRecommendImgPath() {
		return recommendImgPath;
	}

	public void setRecommendImgPath(String recommendImgPath) {
		this.recommendImgPath = recommendImgPath;
	}

	public String getRecommendTitle() {
		return recommendTitle;
	}

	public void setRecommendTitle(String recommendTitle) {
		this.recommendTitle = recommendTitle;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getIsWhat() {
		return isWhat;
	}

	/**
	 * The value is not checked against the constants, and hiddenButton is left as it was.
	 */
	public void setIsWhat(int isWhat) {
		this.isWhat = isWhat;
	}

	/**
	 * Only FileUtil.matchVersion in this code sets it true, and it does so only together with
	 * INSTALLED.
	 */
	public boolean isHiddenButton() {
		return hiddenButton;
	}

	public void setHiddenButton(boolean hiddenButton) {
		this.hiddenButton = hiddenButton;
	}
}
