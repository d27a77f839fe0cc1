/*
 * Persists app and user settings in Android SharedPreferences, split across three private files.
 * The "setup" file holds mode, notification switches, login profile fields and server addresses.
 * The NAME_STRING file holds values not tied to an account, such as contact count, avatar prefix
 * and info type. A third file, named from MeContants.meServerIp plus the stored sipId, holds
 * per-server, per-user sync state. Each instance method reopens its file through mContext and
 * commits synchronously, so any Config instance reads what another just wrote, and setUserSipId
 * decides which per-user file later calls use.
 */
package com.dalritra.android.me;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class Config{

    public static final int DEFAULT_CONTACTS_COUNT = 5000;
    
    /**
     * Static, so one value is shared by every Config instance for the life of the process; it
     * starts null and this class never writes it.
     */
    public static String chooseAppPkg = null;
    /**
     * Static SQLCipher database handle shared process-wide; this class declares it but never
     * assigns, opens or closes it.
     */
    public static SQLiteDatabase db;
    
    /**
     * Context used by every instance getter and setter to open preference files; the two clone
     * methods use the Context passed to them instead.
     */
    private Context mContext = null;

    public Config(Context context) {
        mContext = context; 
    }

    /**
     * Removes every key in "setup", including mode, notification switches, profile fields and
     * saved server addresses, but leaves the general file and the per-user file untouched; commit
     * finishes the wipe before returning.
     */
    public void cloneUserAccount(Context context){
    	SharedPreferences settings = context.getSharedPreferences("setup", Context.MODE_PRIVATE);
    	settings.edit().clear().commit();
	}

    public int getMode() {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        // Used when no mode has ever been stored.
        int def = MeContants.DEF_MODE;
        int value = settings.getInt("mode", def);
        // When MeContants.isRongCloud is true the stored value is ignored and 0 is returned, so
        // setMode has no visible effect in that configuration.
        if(MeContants.isRongCloud){
        	value = 0;
        }
        return value;
    }

    public void setMode(int mode) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putInt("mode", mode);
        editor.commit();
    }

    /**
     * The caller supplies the default, so the result before setFristInit is ever called depends on
     * the call site.
     */
    public boolean isFirstInit(boolean def) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        boolean b = settings.getBoolean("first_init", def);
        return b;
    }

    public int getInitVersion(int def) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        int b = settings.getInt("init_version", def);
        return b;
    }

    public boolean isRing(boolean def) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        boolean b = settings.getBoolean("ring", def);
        return b;
    }

    public boolean isGroupRing(boolean def,String gid) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        // Each group gets its own key built from its id, for example gid "42" reads the key
        // "42_group_ring".
        boolean b = settings.getBoolean(gid+"_"+"group_ring", def);
        return b;
    }

    public boolean isShake(boolean def) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        boolean b = settings.getBoolean("shake", def);
        return b;
    }

    public void setRing(boolean b) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putBoolean("ring", b);
        editor.commit();
    }
    /**
     * Writes the same per-group key that isGroupRing reads, so both must receive identical gid
     * strings for the setting to round-trip.
     */
    public void setGroupRing(boolean b,String gid) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putBoolean(gid+"_"+"group_ring", b);
        editor.commit();
    }

    public void setShake(boolean b) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putBoolean("shake", b);
        editor.commit();
    }

    /**
     * Writes first_init, the key isFirstInit reads.
     */
    public void setFristInit(boolean b) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putBoolean("first_init", b);
        editor.commit();
    }

    public void setInitVersion(int s) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putInt("init_version", s);
        editor.commit();
    }

    public void setRingNewmsg(){
    }
    
    /**
     * The stored sipId also names the per-user file in getSharePreference, so its value decides
     * which file the per-user getters read.
     */
    public String getUserSipId(String def){
    	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        String value = settings.getString("user_sipId", def);
        return value;
    }
    
    /**
     * Changing this switches the file getSharePreference opens; values written under the previous
     * sipId stay in the old file and are not carried over.
     */
    public void setUserSipId(String value) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("user_sipId", value);
        editor.commit();
    }
    
    public String getUserName(String def){
    	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        String value = settings.getString("user_name", def);
        return value;
    }
    
    public String getUserLoginName(String def) {
    	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        String value = settings.getString("user_login_name", def);
        return value;
	}
    
    public void setUserName(String value) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("user_name", value);
        editor.commit();
    }
    
    public void setUserLoginName(String value) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("user_login_name", value);
        editor.commit();
    }
    
    /**
     * Takes no default parameter and returns null until setCABootToken stores a value; both
     * methods use the key user_ca_booktoken.
     */
    public String getCABootToken(){
   	 	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        String value = settings.getString("user_ca_booktoken", null);
        return value;
    }
    
    public void setCABootToken(String bootToken) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("user_ca_booktoken", bootToken);
        editor.commit();
    }
    
    public String getUserDepart(String def) {
    	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        String value = settings.getString("user_depart", def);
        return value;
	}
    
    public void setUserDepart(String value) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("user_depart", value);
        editor.commit();
    }
    
    public String getUserMood(String def) {
    	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        String value = settings.getString("user_mood", def);
        return value;
	}
    
    public void setUserMood(String value) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("user_mood", value);
        editor.commit();
    }
    
    public String getUserPhone(String def) {
    	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        String value = settings.getString("user_phone", def);
        return value;
	}
    
    public void setUserPhone(String value) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("user_phone", value);
        editor.commit();
    }
    
    /**
     * Returns whatever string was stored; this class computes no hash itself.
     */
    public String getUserPassWordMD5(String def) {
    	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        String value = settings.getString("user_password_md5", def);
        return value;
	}
    
    public void setUserPassWordMD5(String value) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("user_password_md5", value);
        editor.commit();
    }
    
    public String getUserOfficeTel(String def) {
    	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        String value = settings.getString("user_office_tel", def);
        return value;
	}
    
    public void setUserOfficeTel(String value) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("user_office_tel", value);
        editor.commit();
    }
    
    public String getUserEmail(String def) {
    	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        String value = settings.getString("user_email", def);
        return value;
	}
    
    public void setUserEmail(String value) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("user_email", value);
        editor.commit();
    }
    
    public String getUserWorkSpace(String def) {
    	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        String value = settings.getString("user_workspace", def);
        return value;
	}
    
    public void setUserWorkSpace(String value) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("user_workspace", value);
        editor.commit();
    }
    
    //会议室MD5值
    public String getMeetingRoomMD5() {
    	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE); 
    	// Returns an empty string, not null, when nothing was stored.
    	String value = settings.getString("meetingroom_md5", "");
    	return value;
	}
    
    public void setMeetingRoomMD5(String md5) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("meetingroom_md5", md5);
        editor.commit();
    }
    
    //会议室默认区域id
    public String getMeetingRoomDefaultAreaPid() {
    	final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE); 
    	// Also returns an empty string rather than null when no area was stored.
    	String value = settings.getString("meetingroom_default_area", "");
    	return value;
	}
    
    public void setMeetingRoomDefaultAreaPid(String defaultArea) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("meetingroom_default_area", defaultArea);
        editor.commit();
    }
    
    //ME服务器ip
    public String getMeServerIp() {
    	SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE); 
    	// Falls back to the static MeContants.meServerIp as it stands at call time.
    	String value = settings.getString("me_server_ip", MeContants.meServerIp);
    	return value;
	}
    
    /**
     * Only updates the stored key; getSharePreference names its file from the static
     * MeContants.meServerIp, not from this stored value.
     */
    public void setMeServerIp(String serverIp) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("me_server_ip", serverIp);
        editor.commit();
    }
    
    public String getAllMeServerIp() {
    	SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE); 
    	// Separate key from me_server_ip but with the same fallback, so both return
    	// MeContants.meServerIp until each is set.
    	String value = settings.getString("all_me_server_ip", MeContants.meServerIp);
    	return value;
	}
    
    public void setAllMeServerIp(String serverIp) {
        final SharedPreferences settings = mContext.getSharedPreferences("setup", Context.MODE_PRIVATE);
        final Editor editor = settings.edit();
        editor.putString("all_me_server_ip", serverIp);
        editor.commit();
    }

    /**
     * Name of the preference file for values that do not depend on the logged-in account or
     * server.
     */
    private static final String NAME_STRING = "chinaMobile_lite";
    
    /**
     * Android caches one SharedPreferences object per name within a process, so reopening it on
     * each call returns the same shared data.
     */
    public SharedPreferences getGeneralPreferences () {
    	return mContext.getSharedPreferences(NAME_STRING, Context.MODE_PRIVATE);
	}
    
    /**
     * Clears only the general file; "setup" and the per-user file keep their contents.
     */
    public void cloneGeneralPreferences (Context context) {
    	SharedPreferences sharePreferences =  context.getSharedPreferences(NAME_STRING, Context.MODE_PRIVATE);
    	sharePreferences.edit().clear().commit();
	}
    
    /**
	 * 按服务器ip与用户sipId区分的 SharePreferences
	 * @return
	 */
    public SharedPreferences getSharePreference(){
        // The file name is MeContants.meServerIp (the host of the saved server address) followed
        // by the stored sipId. Until a sipId is stored the sipId part is empty, so values written
        // before login go to a different file than those written after.
        String key = MeContants.meServerIp+""+getUserSipId(""); 
        // Example: meServerIp "S" with sipId "1001" opens the file "S1001", and the same server
        // with sipId "1002" opens "S1002".
        SharedPreferences sharePreferences =  mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        return sharePreferences;
	}
    
    public void setIsHaveMeContactsData(boolean isHaveMeContactsData){
        // Per-user flag, so each sipId on each server tracks it separately.
        getSharePreference().edit().putBoolean("isHaveMeContactsData", isHaveMeContactsData).commit();
    }
    public boolean getIsHaveMeContactsData(){
        // false until set for the current server and sipId, including right after switching to an
        // account that has never stored it.
        return getSharePreference().getBoolean("isHaveMeContactsData", false);
    }
    /**
     * 标记是否已经更新部门数据
     */
    public void setIsHaveDepData(boolean isHaveDepData){
        getSharePreference().edit().putBoolean("isHaveDepData", isHaveDepData).commit();
    }

    /**
     * Stores the contact data as a single string in the per-user file; getUserContactsString
     * returns null until this is called.
     */
    public void setUserContactsString(String data){
        getSharePreference().edit().putString("userContacts", data).commit();
    }
    public String getUserContactsString(){
        return getSharePreference().getString("userContacts", null);
    }
    public boolean getIsHaveDepData(){
        return getSharePreference().getBoolean("isHaveDepData", false);
    }
    public void setMyMinimunDepartmentId(String id){
    	// Kept per user, so another account on the same device starts with null.
    	getSharePreference().edit().putString("myMinimunDepartmentId", id).commit();
    }
    public String getMyMinimunDepartmentId(){
    	return getSharePreference().getString("myMinimunDepartmentId", null);
    }
    /**
     * 设置企业通讯录总人数
     * @param contactsCount
     */
    public void setContactsCount(String contactsCount){
    	// Kept in the general file, so the count is shared across accounts and servers rather than
    	// stored per user.
    	getGeneralPreferences().edit().putString("me_contactsCount", contactsCount).commit();
    	getContactsCount();
    }
    
    public String getContactsCount(){
    	return  getGeneralPreferences().getString("me_contactsCount", null);
    }
    /**
     * 获取 或者 设置头像地址前缀
     * @param headerPrifx
     */
    public void setHeaderPrefix(String headerPrifx){
    	// This prefix is the base that getHeaderUrl and getLargeHeaderUrl append to.
    	getGeneralPreferences().edit().putString("headerPrefix", headerPrifx).commit();
    }
    public  String getHeaderPrefix(){
    	getGeneralPreferences().getString("headerPrefix", null);
    	// Returns null until setHeaderPrefix stores a prefix.
    	return getGeneralPreferences().getString("headerPrefix", null);
    }
    public void setInfoType(String inforType){
    	getGeneralPreferences().edit().putString("inforType", inforType).commit();
    }
    public String getInforType(){
    	return getGeneralPreferences().getString("inforType", null);
    }
    /**
     * 更具用户账号获取用户头像地址
     * @param userAccount
     * @return
     */
    public String getHeaderUrl(String userAccount){
    	// A null or empty account returns null before the prefix is read.
    	if(TextUtils.isEmpty(userAccount)){
    		return null;
    	}
    	// Example: prefix "P/" and account "u100" give "P/u100_head_60.jpg"; no separator is
    	// inserted, so the stored prefix must already end with one.
    	return getHeaderPrefix()+userAccount+"_head_60.jpg";
    }
    
    /**
     * 更具用户账号获取用户头像地址
     * @param userAccount
     * @return
     */
    public String getLargeHeaderUrl(String userAccount){
    	if(TextUtils.isEmpty(userAccount)){
    		return null;
    	}
    	if(TextUtils.isEmpty(userAccount)){
    		return null;
    	}
    	// Same shape as getHeaderUrl with a larger suffix: prefix "P/" and account "u100" give
    	// "P/u100_head_160.jpg".
    	return getHeaderPrefix()+userAccount+"_head_160.jpg";
    }
    
    /**
     * 记录上次更新MiniestGroup的时间
     * @param timeStamp
     */
    public void setLastUpdataMinimumDepEmployeTime(String timeStamp){
    	// Stored in the per-user file, so each account and server keeps its own timestamp.
    	getSharePreference().edit().putString("lastUpdataMinimumDepEmployeTime", timeStamp).commit();
    }
    /**
     * 记录上次更新MiniestGroup的时间
     * @return
     */
    public String getLastUpdataMinimumDepEmployeTime(){
    	// Defaults to the string "0" rather than null, so an account that has never synced reads
    	// "0".
    	return getSharePreference().getString("lastUpdataMinimumDepEmployeTime", "0");
    }
    /**
     * 记录上次全量更新部门时间
     * @param timeStamp
     */
    public void setLastUpdataDepTime(String timeStamp){
    	// Per-user like the other sync markers; a new sipId starts without a stored value.
    	getSharePreference().edit().putString("lastUpdataDepTime", timeStamp).commit();
    }
    /**
     * 上次全量更新部门时间
     * @return
     */
    public String getLastUpdataDepTime(){
    	// Also defaults to "0" when no full department update has been recorded for this account.
    	return getSharePreference().getString("lastUpdataDepTime", "0");
    }
}
