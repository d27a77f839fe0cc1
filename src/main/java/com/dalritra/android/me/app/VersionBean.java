package com.dalritra.android.me.app;

/**
 * The server's newest client version (/MeOpen/mobile/getVersion, mapped by JsonUtil): v is its
 * versionCode, t the text shown to the user, url the download address, compulsory whether an older
 * client may go on without it.
 */
public class VersionBean {
	private int v;
	private String t;
	private String url;
	private boolean compulsory;

	public int getV() {
		return v;
	}

	public void setV(int v) {
		this.v = v;
	}

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isCompulsory() {
		return compulsory;
	}

	public void setCompulsory(boolean compulsory) {
		this.compulsory = compulsory;
	}
}
