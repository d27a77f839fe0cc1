/*
 * Holds one port as a String, matching the 38092 defaults in MeContants.
 */
package com.dalritra.android.me;

public class MePort {
	/** 部分接口的端口利用到了 */
	public static final String PORT = "38092";
}
