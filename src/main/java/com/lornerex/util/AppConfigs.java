/*
 * Holds static server settings, a service path, the local database version and labels for default
 * host choices.
 */
package com.lornerex.util;

public class AppConfigs {

	// 服务器地址
	public static String URL_PORT = "/appstore/";


	/**
	 * Built once at class load from URL_PORT, so later changes to URL_PORT do not alter this
	 * value.
	 */
	public static String URL_PATH = "http://203.0.113.10" + URL_PORT;

	// 最新应用地址
	public static final String URL_NEW_APP = "/ultramobile/mobile/call.action?serviceCode=V002";

	// 本地数据库版本号
	public static final int DB_VERSION = 1;

	public static final String[] URL_HOST_NAME_DEFAULTS = new String[]{
			"默认外网地址",
			"默认内网地址",			
			"公司公网地址"			
	};

}
