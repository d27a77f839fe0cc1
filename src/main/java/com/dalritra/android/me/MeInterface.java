/*
 * Holds relative server paths as constants with no logic: "/OpenCA/" paths for SMS, check numbers
 * and photo upload, "/MeOpen/mobile/" paths for group actions, and "/mobile/" paths for the
 * address book. Each begins with "/", so it suits a base without a trailing slash.
 */
package com.dalritra.android.me;

public class MeInterface {
	
	
	public static final String SendSMS_ = "/OpenCA/sendSMS";
	
	public static final String getCheckNum ="/OpenCA/getCheckNumber";
	/**
	 * 上传图片
	 */
	public static final String uploadPhoto="/OpenCA/editPhoto";
	/**
	 * 删除群
	 */
	public static final String delGroup = "/MeOpen/mobile/delGroup";
	/**
	 * 获取群
	 */
	public static final String getGroup = "/MeOpen/mobile/getGroup";
	/**
	 * 群列表
	 */
	public static final String getGroupList = "/MeOpen/mobile/getGroupList";
	/**
	 * 群配置
	 */
	public static final String group = "/MeOpen/mobile/group";
	/**
	 * 退出群
	 */
	public static final String quitGroup = "/MeOpen/mobile/quitGroup";
	/**
	 * 同步群
	 */
	public static final String syncGroup = "/MeOpen/mobile/syncGroup";
	
	/**
	 * 通讯录配置信息获取
	 */
	public static final String getContactsConfigs = "/mobile/getconfig";
	
	/**
	 * 通讯录升级检测
	 */
	public static final String getContactsUpdataInfor = "/mobile/gettips";
	
	/**
	 * 获取部门列表
	 */
	public static final String getDepartmentInfor = "/mobile/getdept";
	
	/**
	 * 获取部门人员列表
	 */
	public static final String getDepartmentEmployes = "/mobile/getuser";
	
	/**
	 * 获取人员详细信息
	 */
	public static final String getEmployeDetailsInfor = "/mobile/getuserinfo";
	
	/**
	 * 搜索人员
	 */
	public static final String findEmployeWithNetWork = "/mobile/searchuser";
}
